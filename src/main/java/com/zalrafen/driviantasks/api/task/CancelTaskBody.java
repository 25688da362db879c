package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

/**
 * Body for refusing a task: the user is sent as given, null unassigns the task. It needs the API
 * instance that serializes nulls.
 */
public class CancelTaskBody {

    @Expose
    private String user;

    /**
     * There is no null check, because null is the value that unassigns the task.
     */
    public CancelTaskBody(String user) {
        this.user = user;
    }
}
