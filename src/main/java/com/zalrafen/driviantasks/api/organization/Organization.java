/*
 * Keeps the organisation settings as a SugarRecord row. getCurrentOrganization returns the first
 * stored row, so the app reads one organisation at a time, and the table should hold a single row.
 * The two boolean settings can be changed locally before saving.
 */
package com.zalrafen.driviantasks.api.organization;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

public class Organization extends SugarRecord {

    @Expose
    private String name;

    @Expose
    private String emergency_phone;

    @Expose
    private String defaultSms;

    @Expose
    private long timeWindowTolerance;

    @Expose
    private boolean supportsAcceptingTasks;

    @Expose
    private boolean includePreviousTasks;

    /**
     * Takes whichever row SugarRecord returns first, with no filter; if several rows are stored,
     * the others are ignored.
     */
    public static Organization getCurrentOrganization() {
        return first(Organization.class);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmergency_phone() {
        return emergency_phone;
    }

    public String getDefaultSms() {
        return defaultSms;
    }

    public long getTimeWindowTolerance() {
        return timeWindowTolerance;
    }

    public boolean isSupportsAcceptingTasks() {
        return supportsAcceptingTasks;
    }

    public void setSupportsAcceptingTasks(boolean supportsAcceptingTasks) {
        this.supportsAcceptingTasks = supportsAcceptingTasks;
    }

    public boolean isIncludePreviousTasks() {
        return includePreviousTasks;
    }

    public void setIncludePreviousTasks(boolean includePreviousTasks) {
        this.includePreviousTasks = includePreviousTasks;
    }
}
