/*
 * Gson-mapped work plan record from the server, holding a date, a group and a resource URI, with
 * the JSON id read into serverId.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Workplan implements Serializable {
    @SerializedName("id")
    @Expose
    private int serverId;

    @Expose
    private String date;

    @Expose
    private String group;

    @Expose
    private String resourceUri;

    public int getServerId() {
        return serverId;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
