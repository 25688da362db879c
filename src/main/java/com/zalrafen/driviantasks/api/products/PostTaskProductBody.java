package com.zalrafen.driviantasks.api.products;

import com.google.gson.annotations.Expose;

/**
 * Body for adding or changing a product on a task; product and task are server ids.
 */
public class PostTaskProductBody {

    @Expose
    private int product;

    @Expose
    private int task;

    /**
     * A float, so a quantity such as 2.5 can be sent. Fields that are not set are sent as 0.
     */
    @Expose
    private float quantity;

    public void setProduct(int product) {
        this.product = product;
    }

    public void setTask(int task) {
        this.task = task;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
}
