/*
 * Decodes a list response whose "results" array holds skills; results is null when the key is
 * absent.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class SkillsListResponse extends ListResponse {

    @Expose
    private List<Skill> results;

    public List<Skill> getResults() {
        return results;
    }
}
