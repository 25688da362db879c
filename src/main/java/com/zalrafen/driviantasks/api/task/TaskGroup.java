package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Group a task belongs to. The id goes back to the server inside a posted task.
 */
public class TaskGroup extends SugarRecord implements Serializable {

    /**
     * No getter; this is the server id, distinct from SugarRecord's local row id.
     */
    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
