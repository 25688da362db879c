package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

/**
 * Gson target for a list response whose results hold users. Any paging or count fields come from
 * ListResponse.
 */
public class UserListResponse extends ListResponse {

    @Expose
    private List<User> results;

    public UserListResponse() {

    }

    public List<User> getResults() {
        return results;
    }
}
