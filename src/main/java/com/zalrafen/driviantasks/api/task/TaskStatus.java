/*
 * Holds one task status change (task, description, status code, position and a timestamp in
 * seconds) as a Sugar ORM row and as the Gson body of a status upload. It is built either live
 * from a task, status and optional coordinates, or from a queued TaskStatusRequest during an
 * offline upload, where the caller then sets the seconds timestamp and the device users list.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class TaskStatus extends SugarRecord {

    @Expose private String task;
    @Expose private String description;
    @Expose private int status;
    @Expose private double locationLatitude;
    @Expose private double locationLongitude;
    @Expose private long timestamp;

    /**
     * Sent to the server under the JSON key id but never filled from a response, because
     * deserialization is turned off for it.
     */
    @Expose(deserialize = false) @SerializedName("id") private long serverId;
    @Expose boolean isSuccessfullyCompleted;

    /**
     * Marked with Ignore, so it goes into the JSON body but is not stored as a column; it is only
     * set from a queued request.
     */
    @Expose @Ignore private List<Integer> deviceUsers;

    public TaskStatus() {
    }

    public TaskStatus(String task, String description, int status, Coordinates location) {
        this.task = task;
        this.description = description;
        this.status = status;

        // A null location leaves both coordinates at 0.0.
        if(location != null) {
            locationLatitude = location.getLocationLatitude();
            locationLongitude = location.getLocationLongitude();
        }

        // Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
        timestamp = System.currentTimeMillis()/1000;
    }

    public TaskStatus(TaskStatusRequest request) {
        this.task = request.getTask();
        this.description = request.getTaskStatus_description();
        this.status = request.getStatus();
        this.locationLatitude = request.getLocation_latitude();
        this.locationLongitude = request.getLocation_longitude();
        // Copies the request's millisecond timestamp as it is; the offline upload then overwrites
        // it with that value divided by 1000.
        this.timestamp = request.getTimestamp();
        this.isSuccessfullyCompleted = request.isIs_successfully_completed();
    }



    public String getTask() {
        return this.task;
    }

    public String getDescription() {
        return this.description;
    }

    public int getStatus() {
        return this.status;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSuccessfullyCompleted(boolean successfullyCompleted) {
        this.isSuccessfullyCompleted = successfullyCompleted;
    }

    public double getLocationLatitude() {
        return this.locationLatitude;
    }

    public double getLocationLongitude() {
        return this.locationLongitude;
    }

    public List<Integer> getDeviceUsers() {
        return deviceUsers;
    }

    public void setDeviceUsers(List<Integer> deviceUsers) {
        this.deviceUsers = deviceUsers;
    }

}
