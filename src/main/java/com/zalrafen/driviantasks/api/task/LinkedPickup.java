package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Pickup task linked to a delivery; only its id is kept, in Task.linkedPickupId.
 */
public class LinkedPickup implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    /**
     * 0 when the JSON has no id. The pickup's other fields are not read.
     */
    public int getServerId() {
        return serverId;
    }
}
