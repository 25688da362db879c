package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

/**
 * Body for adding a skill to a task; both are resource URIs.
 */
public class PostSkillBody {

    @Expose
    private String skill;

    @Expose
    private String task;

    /**
     * The skill comes first and the task second. Swapping the two URIs still compiles.
     */
    public PostSkillBody(String skill, String task) {
        this.skill = skill;
        this.task = task;
    }
}
