/*
 * Gson-mapped server list reply whose results field holds the fetched vehicles.
 */
package com.zalrafen.driviantasks.api.vehicle;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class VehicleListResponse extends ListResponse {

    @Expose
    private List<Vehicle> results;

    public List<Vehicle> getResults() {
        return results;
    }
}
