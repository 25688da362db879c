/*
 * Request body reporting the current volume of one capacity on a task, with capacity and task
 * given as strings. The constructor takes capacity, task, then volume, which is not the field
 * order.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PostCapacityBody implements Serializable {
    @Expose
    private String capacity;

    @Expose
    private int currentVolume;

    @Expose
    private String task;

    public PostCapacityBody(String capacity, String task, int currentVolume) {
        this.capacity = capacity;
        this.task = task;
        this.currentVolume = currentVolume;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    public void setCurrentVolume(int currentVolume) {
        this.currentVolume = currentVolume;
    }
}
