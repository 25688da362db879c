/*
 * Decodes a list response whose "results" array holds expenses; results stays null when that key
 * is absent.
 */
package com.zalrafen.driviantasks.api.expense;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class ExpensesListResponse extends ListResponse {

    @Expose
    private List<Expense> results;

    public List<Expense> getResults() {
        return results;
    }
}
