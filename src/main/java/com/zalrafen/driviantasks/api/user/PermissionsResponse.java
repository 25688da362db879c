/*
 * Gson target for a list response whose results hold permissions, ready to pass to savePermissions
 * as an iterator. Other fields come from ListResponse.
 */
package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class PermissionsResponse extends ListResponse {

    @Expose
    private List<Permission> results;

    public PermissionsResponse() {

    }

    public List<Permission> getResults() {
        return results;
    }

}
