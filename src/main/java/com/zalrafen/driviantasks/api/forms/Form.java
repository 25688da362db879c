package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.util.List;

/**
 * Checklist form of a task. Its items are stored as Item rows linked to the task, so the list is
 * only filled on forms read from the server.
 */
public class Form extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private int validItems;

    @Expose
    private int invalidItems;

    @Expose
    @Ignore
    private List<Item> items;

    public int getServerId() {
        return serverId;
    }

    /**
     * Null on a form loaded from the local table, because the list is not stored.
     */
    public List<Item> getItems() {
        return items;
    }

    public int getValidItems() {
        return validItems;
    }

    public void setValidItems(int validItems) {
        this.validItems = validItems;
    }

    public int getInvalidItems() {
        return invalidItems;
    }

    public void setInvalidItems(int invalidItems) {
        this.invalidItems = invalidItems;
    }

    /**
     * Counts the answers locally when the server can't: an item checked yes or holding a value is
     * valid, any other is invalid. The form is saved.
     */
    public void setValidInvalidItems(List<Item> items) {
        // Reset so that a second call recounts instead of adding. For example, 3 items with one
        // checked, one holding a value and one with neither give 2 valid and 1 invalid.
        validItems = 0;
        invalidItems = 0;
        for (Item item : items) {
            // Boolean.TRUE.equals treats a null check the same as false. Any non-null value
            // counts, even an empty one.
            if (Boolean.TRUE.equals(item.getChecked()) || item.getValue() != null) {
                validItems++;
            } else {
                invalidItems++;
            }
        }
        save();
    }
}
