/*
 * Decodes a list response whose "results" array holds capacities; results is null when the key is
 * absent.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class CapacitiesListResponse extends ListResponse {

    @Expose
    private List<Capacity> results;

    public List<Capacity> getResults() {
        return results;
    }
}
