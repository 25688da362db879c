/*
 * Gson-mapped server list reply whose results field holds WorkPlanUser records.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class WorkPlanUserListResponse extends ListResponse {
    @Expose
    private List<WorkPlanUser> results;

    public List<WorkPlanUser> getResults() {
        return results;
    }
}
