package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Body for replacing the users of a task.
 */
public class PatchTaskUsersBody {

    @Expose
    private List<TaskUser> users;

    /**
     * The whole list replaces the task's users, so include every user who should stay.
     */
    public void setUsers(List<TaskUser> users) {
        this.users = users;
    }
}
