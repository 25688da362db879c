/*
 * Gson-mapped link of a user to a group and a work plan, with the JSON id read into serverId.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;

public class WorkPlanUser implements Serializable {

    @SerializedName("id")
    @Expose
    private int serverId;

    @Expose
    private String group;

    @Expose
    private String workplan;

    @Expose
    private User user;

    public int getServerId() {
        return serverId;
    }
}
