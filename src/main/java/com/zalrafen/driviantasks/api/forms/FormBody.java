package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Body for patching a form with its answered items.
 */
public class FormBody {

    @Expose
    private List<Item> items;

    /**
     * The list is kept as given, so later changes to it show in the body.
     */
    public FormBody(List<Item> items) {
        this.items = items;
    }
}
