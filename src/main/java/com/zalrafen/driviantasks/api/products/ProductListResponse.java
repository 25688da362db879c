/*
 * Decodes a list response whose "results" array holds products; results is null when the key is
 * absent.
 */
package com.zalrafen.driviantasks.api.products;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class ProductListResponse extends ListResponse {

    @Expose
    private List<Product> results;

    public List<Product> getResults() {
        return results;
    }
}
