package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * Form template of a task type; its items are copied into a new form.
 */
public class FormTemplate implements Serializable {

    @Expose
    private List<Item> items;

    /**
     * Null when the JSON has no items. PostFormBody takes this list as it is.
     */
    public List<Item> getItems() {
        return items;
    }
}
