package com.zalrafen.driviantasks.api.attachments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * File attached to a task. name is the stored file name, originalName the one the user picked.
 */
public class Attachment implements Serializable {

    @Expose
    private String name;

    @Expose
    private String originalName;

    @Expose
    private String description;

    /**
     * There is no setter, so only attachments read from the server carry this value.
     */
    @Expose
    private String urlAuthorization;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getDescription() {
        return description;
    }

    public String getUrlAuthorization() {
        return urlAuthorization;
    }
}
