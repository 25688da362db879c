/*
 * Holds one expense decoded from the server's JSON, stored as a local table row through
 * SugarRecord. The server's "id" is read into serverId so it stays apart from the local row id
 * that SugarRecord keeps. Only the task link can be changed after decoding.
 */
package com.zalrafen.driviantasks.api.expense;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;

import java.io.Serializable;

public class Expense extends SugarRecord implements Serializable {
    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private double cost;

    @Expose
    private double kilometers;

    @Expose
    private String vehicle;

    /**
     * The expense type arrives as a nested JSON object and is decoded into a full ExpenseType.
     */
    @Expose
    private ExpenseType expense_type;

    @Expose
    private String task;

    public int getServerId() {
        return serverId;
    }

    public double getCost() {
        return cost;
    }

    public double getKilometers() {
        return kilometers;
    }

    public String getVehicle() {
        return vehicle;
    }

    public ExpenseType getExpense_type() {
        return expense_type;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }
}
