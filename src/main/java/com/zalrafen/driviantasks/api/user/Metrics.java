/*
 * Keeps one locally stored set of task counters for the user, saved through Sugar ORM and filled
 * from server JSON through its @Expose fields. getMetrics reads the first stored row, or a fresh
 * unsaved instance when none exists. updateMetrics copies a server copy onto that row and saves
 * it, so it always writes into the first row, or creates one if the table is empty.
 * updateUserMetricsOnCloseTasks changes the stored counters in place when a task is closed.
 */
package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class Metrics extends SugarRecord implements Serializable {
    @Expose
    private int totalTasks;
    @Expose
    private int completedTasks;
    @Expose
    private int remainingOffScheduleTasks;
    @Expose
    private int productivity;
    @Expose
    private int inprogTasks;
    @Expose
    private int suspendedTasks;
    @Expose
    private int assignedTasks;
    @Expose
    private int unassignedTasks;
    @Expose
    private int totalOnScheduleTasks;

    /**
     * Takes the first row in listAll order. With no rows it returns a new instance that is not yet
     * saved and has every counter at zero, so callers get zeros rather than null.
     */
    public static Metrics getMetrics() {
        List<Metrics> metrics = Metrics.listAll(Metrics.class);
        return metrics.size() > 0 ? metrics.get(0) : new Metrics();
    }

    /**
     * Copies all nine counters onto the stored row instead of saving newMetrics itself. This
     * reuses the existing row's id, so no second row is added. newMetrics must not be null.
     */
    public static void updateMetrics(Metrics newMetrics) {
        Metrics localMetrics = Metrics.getMetrics();
        localMetrics.setRemainingOffScheduleTasks(newMetrics.getRemainingOffScheduleTasks());
        localMetrics.setCompletedTasks(newMetrics.getCompletedTasks());
        localMetrics.setAssignedTasks(newMetrics.getAssignedTasks());
        localMetrics.setInprogTasks(newMetrics.getInprogTasks());
        localMetrics.setProductivity(newMetrics.getProductivity());
        localMetrics.setSuspendedTasks(newMetrics.getSuspendedTasks());
        localMetrics.setTotalOnScheduleTasks(newMetrics.getTotalOnScheduleTasks());
        localMetrics.setTotalTasks(newMetrics.getTotalTasks());
        localMetrics.setUnassignedTasks(newMetrics.getUnassignedTasks());

        // Sugar inserts an instance that has no id yet, as when getMetrics returned a fresh
        // object, and updates the row when it already has one.
        localMetrics.save();
    }

    /**
     * Unlike updateMetrics, this does nothing when no row is stored and never creates one.
     * Example: with completed 4 and remaining off-schedule 2, closing a task off schedule gives 5
     * and 1. Closing one on schedule gives 5 and leaves 2.
     */
    public static void updateUserMetricsOnCloseTasks(boolean isOnSchedule) {
        List<Metrics> metrics = Metrics.listAll(Metrics.class);
        if (metrics.size() > 0) {
            Metrics localMetrics = metrics.get(0);
            localMetrics.setCompletedTasks(localMetrics.getCompletedTasks() + 1);
            // The > 0 test keeps the off-schedule count from going below zero. At 0 it stays 0,
            // while completed still rises.
            if (!isOnSchedule && localMetrics.getRemainingOffScheduleTasks() > 0) {
                localMetrics.setRemainingOffScheduleTasks(localMetrics.getRemainingOffScheduleTasks() - 1);
            }
            localMetrics.save();
        }
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    public int getRemainingOffScheduleTasks() {
        return remainingOffScheduleTasks;
    }

    public int getCompletedTasks() {
        return completedTasks;
    }

    private int getProductivity() {
        return productivity;
    }

    private int getInprogTasks() {
        return inprogTasks;
    }

    private int getSuspendedTasks() {
        return suspendedTasks;
    }

    /**
     * The setters are private, so code outside this class changes the counters only through the
     * static methods above.
     */
    private void setRemainingOffScheduleTasks(int remainingOffScheduleTasks) {
        this.remainingOffScheduleTasks = remainingOffScheduleTasks;
    }

    private void setCompletedTasks(int completedTasks) {
        this.completedTasks = completedTasks;
    }

    private void setTotalTasks(int totalTasks) {
        this.totalTasks = totalTasks;
    }

    private void setProductivity(int productivity) {
        this.productivity = productivity;
    }

    private void setInprogTasks(int inprogTasks) {
        this.inprogTasks = inprogTasks;
    }

    private void setSuspendedTasks(int suspendedTasks) {
        this.suspendedTasks = suspendedTasks;
    }

    private void setAssignedTasks(int assignedTasks) {
        this.assignedTasks = assignedTasks;
    }

    private int getAssignedTasks() {
        return assignedTasks;
    }

    private void setUnassignedTasks(int unassignedTasks) {
        this.unassignedTasks = unassignedTasks;
    }

    private int getUnassignedTasks() {
        return unassignedTasks;
    }

    private void setTotalOnScheduleTasks(int totalOnScheduleTasks) {
        this.totalOnScheduleTasks = totalOnScheduleTasks;
    }

    private int getTotalOnScheduleTasks() {
        return totalOnScheduleTasks;
    }
}
