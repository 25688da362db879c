/*
 * Gson-mapped server list reply whose results field holds work plan entries.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class WorkPlanTaskListResponse extends ListResponse {
    @Expose
    private List<WorkPlanTask> results;

    public List<WorkPlanTask> getResults() {
        return results;
    }
}
