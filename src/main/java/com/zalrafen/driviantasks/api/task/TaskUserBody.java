package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

/**
 * Body for marking a task user present or not; the value is the text "True" or "False".
 */
public class TaskUserBody {

    @Expose
    private String wasPresent;

    /**
     * The text is sent as given. Boolean.toString gives "true" in lower case, not the "True" this
     * body expects.
     */
    public TaskUserBody(String wasPresent) {
        this.wasPresent = wasPresent;
    }
}
