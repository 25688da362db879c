/*
 * Decodes a list response whose "results" array holds expense types; results is null when the key
 * is absent.
 */
package com.zalrafen.driviantasks.api.expenseTypes;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class ExpenseTypesListResponse extends ListResponse{

    @Expose
    private List<ExpenseType> results;

    public List<ExpenseType> getResults() {
        return results;
    }
}
