/*
 * Decodes a list response whose "results" array holds task groups; results is null when the key is
 * absent.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class GroupsListResponse extends ListResponse {

    @Expose
    private List<TaskGroup> results;

    public List<TaskGroup> getResults() {
        return results;
    }
}
