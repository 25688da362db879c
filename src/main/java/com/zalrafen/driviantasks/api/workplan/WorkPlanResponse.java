/*
 * Gson-mapped server list reply whose results field holds the Workplan records.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class WorkPlanResponse extends ListResponse {
    @Expose
    private List<Workplan> results;

    public List<Workplan> getResults() {
        return results;
    }
}
