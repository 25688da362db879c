/*
 * Decodes a list response whose "results" array holds location types; results is null when the key
 * is absent.
 */
package com.zalrafen.driviantasks.api.location;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class LocationTypesListResponse extends ListResponse {

    @Expose
    private List<LocationType> results;

    public List<LocationType> getResults() {
        return results;
    }

}
