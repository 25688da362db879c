/*
 * Decodes a list response whose "results" array holds locations; results stays null when the key
 * is absent from the JSON.
 */
package com.zalrafen.driviantasks.api.location;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;
import com.zalrafen.driviantasks.api.Location;

import java.util.List;

public class LocationListResponse extends ListResponse {

    @Expose
    private List<Location> results;

    public List<Location> getResults() {
        return results;
    }
}
