package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Capacity that can be filled on a task, referenced by its resource URI.
 */
public class Capacity implements Serializable {

    @Expose
    private String name;

    /**
     * There are no setters, so name and resourceUri only come from server JSON.
     */
    @Expose
    private String resourceUri;

    public String getName() {
        return name;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
