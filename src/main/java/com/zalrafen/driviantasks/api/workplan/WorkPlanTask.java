/*
 * One entry of a day's work plan, as read from the server and stored inside WorkPlanDay's JSON. It
 * holds a task or other item with its type code, its position, and its pickup timing and location.
 * Entries sort by their task's scheduled start.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.task.Task;

import java.io.Serializable;
import java.util.Date;

public class WorkPlanTask implements Serializable, Comparable<WorkPlanTask> {

    @Expose
    private Task task;

    /**
     * Holds one of the WORKPLAN_TYPE codes below, compared as text.
     */
    @Expose
    private String type;

    @Expose
    private long index;

    @Expose
    private long pickupEndDatetime;

    @Expose
    private long pickupArrivalDatetime;

    @Expose
    private Location pickupLocation;

    public long getPickupEndDatetime() {
        return pickupEndDatetime;
    }

    public long getIndex() {
        return index;
    }

    public Task getTask() {
        return task;
    }

    public String getType() {
        return type;
    }

    /**
     * The type codes are strings, so comparisons must use equals, as removeTaskFromWorkPlan does.
     */
    public static final String WORKPLAN_TYPE_PICKUP = "0";
    public static final String WORKPLAN_TYPE_SERVICE = "1";
    public static final String WORKPLAN_TYPE_UNASSIGNED = "2";
    public static final String WORKPLAN_TYPE_BREAK = "3";
    public static final String WORKPLAN_TYPE_STOP = "4";



    public void setPickupEndDatetime(long pickupEndDatetime) {
        this.pickupEndDatetime = pickupEndDatetime;
    }

    public long getPickupArrivalDatetime() {
        return pickupArrivalDatetime;
    }

    public void setPickupArrivalDatetime(long pickupArrivalDatetime) {
        this.pickupArrivalDatetime = pickupArrivalDatetime;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Location pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    /**
     * Orders entries by the task's scheduled start, and wrapping the values in Date gives the same
     * order as comparing the millisecond values. Both entries must carry a task.
     */
    @Override
    public int compareTo(WorkPlanTask u) {
        return new Date(getTask().getScheduledStartDatetime()).compareTo(new Date(u.getTask().getScheduledStartDatetime()));
    }
}
