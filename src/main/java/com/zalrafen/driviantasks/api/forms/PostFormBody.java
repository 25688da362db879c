package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Creates a form from a template's items. The server's reply, read into the same class, carries
 * the new form's id.
 */
public class PostFormBody {

    /**
     * An Integer, so a body being sent has no id. Only the server's reply fills it.
     */
    @Expose
    @SerializedName("id")
    private Integer serverId;

    @Expose
    private List<Item> items;

    public PostFormBody(FormTemplate formTemplate) {
        // Shares the template's list, and is null if the template has none.
        this.items = formTemplate.getItems();
    }

    public Integer getServerId() {
        return serverId;
    }
}
