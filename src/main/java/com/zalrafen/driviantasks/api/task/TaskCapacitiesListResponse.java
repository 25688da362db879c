/*
 * Decodes a list response whose "results" array holds task capacities; results is null when the
 * key is absent.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class TaskCapacitiesListResponse extends ListResponse {

    @Expose
    private List<TaskCapacity> results;

    public List<TaskCapacity> getResults() {
        return results;
    }
}
