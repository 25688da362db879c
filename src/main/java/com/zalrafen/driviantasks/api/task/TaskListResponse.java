/*
 * Decodes a list response whose "results" array holds tasks; results is null when the key is
 * absent.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class TaskListResponse extends ListResponse {

    @Expose
    private List<Task> results;

    public List<Task> getResults() {
        return results;
    }
}
