/*
 * Holds one material from the server, stored as a local SugarRecord row. Its estimated and used
 * amounts are whole numbers that callers can update before saving again.
 */
package com.zalrafen.driviantasks.api.materials;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.NotNull;

import java.io.Serializable;

public class Material extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String resource_uri;

    @Expose
    @NotNull
    private String name;

    @Expose
    private String code;

    /**
     * An int field, so it cannot hold a fractional amount from the JSON.
     */
    @Expose
    private int estimated_amount;

    @Expose
    private int used_amount;

    public String getResource_uri() {
        return resource_uri;
    }

    public void setResource_uri(String resource_uri) {
        this.resource_uri = resource_uri;
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getEstimated_amount() {
        return estimated_amount;
    }

    public void setEstimated_amount(int estimated_amount) {
        this.estimated_amount = estimated_amount;
    }

    public int getUsed_amount() {
        return used_amount;
    }

    public void setUsed_amount(int used_amount) {
        this.used_amount = used_amount;
    }
}
