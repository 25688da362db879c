/*
 * Typed page of task types from a list endpoint, adding its results array to what ListResponse
 * holds.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class TaskTypesListResponse extends ListResponse {

    @Expose private List<TaskType> results;

    public List<TaskType> getResults() {
        return this.results;
    }
}
