package com.zalrafen.driviantasks.api.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Product from the catalogue or from a task's product requirements; quantity is the amount on the
 * task.
 */
public class Product implements Serializable {

    /**
     * The product's server id, the value that PostTaskProductBody.setProduct takes.
     */
    @Expose
    @SerializedName("id")
    private int productId;

    @Expose
    private String name;

    @Expose
    private String unit;

    /**
     * 0 when the JSON has no quantity.
     */
    @Expose
    private float quantity;

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
}
