/*
 * Decoded task capacity that links a task, a product and a capacity by numeric id, with a loaded
 * volume and display names. getUnit turns the numeric measurement unit into a label. It does not
 * extend SugarRecord, so it is never stored locally.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TaskCapacity implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private int product;

    @Expose
    private int task;

    @Expose
    private int capacity;

    @Expose
    private float volume;

    @Expose
    private String productName;

    @Expose
    private String capacityName;

    @Expose
    private int measurementUnit;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public int getTask() {
        return task;
    }

    public void setTask(int task) {
        this.task = task;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCapacityName() {
        return capacityName;
    }

    public void setCapacityName(String capacityName) {
        this.capacityName = capacityName;
    }

    public int getMeasurementUnit() {
        return measurementUnit;
    }

    public void setMeasurementUnit(int measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    /**
     * Maps unit codes to labels: 2 gives "M3", 3 gives "Litros" and 4 gives "KG". Any other code
     * gives an empty string, including 0 when the field was absent from the JSON, so callers can
     * append the label without a null check.
     */
    public String getUnit() {
        switch(measurementUnit) {
            case 2:
                return "M3";
            case 3:
                return "Litros";
            case 4:
                return "KG";
            default:
                return "";
        }
    }
}
