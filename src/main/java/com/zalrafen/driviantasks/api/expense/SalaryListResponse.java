/*
 * Decodes a list response whose "results" array holds salary entries; results is null when the key
 * is missing.
 */
package com.zalrafen.driviantasks.api.expense;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class SalaryListResponse extends ListResponse {

    @Expose
    private List<Salary> results;

    public List<Salary> getResults() {
        return results;
    }
}
