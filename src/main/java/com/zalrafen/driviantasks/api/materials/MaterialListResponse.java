/*
 * Decodes a list response whose "results" array holds materials; results is null when the key is
 * absent.
 */
package com.zalrafen.driviantasks.api.materials;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class MaterialListResponse extends ListResponse {

    @Expose
    private List<Material> results;

    public List<Material> getResults() {
        return results;
    }
}
