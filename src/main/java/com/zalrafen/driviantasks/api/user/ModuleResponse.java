/*
 * Gson target for a list response whose results array holds modules. Any other response fields
 * belong to ListResponse.
 */
package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class ModuleResponse extends ListResponse {

    public ModuleResponse() {

    }

    @Expose
    private List<Module> results;

    public List<Module> getResults() {
        return results;
    }
}
