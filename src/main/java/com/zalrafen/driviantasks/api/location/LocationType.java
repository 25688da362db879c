package com.zalrafen.driviantasks.api.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Type of a location, picked when a location is added. The id goes back to the server inside the
 * posted location.
 */
public class LocationType implements Serializable {

    /**
     * There is no getter, so the id reaches the server only when the posted location is
     * serialized.
     */
    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
