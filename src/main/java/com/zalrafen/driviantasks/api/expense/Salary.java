/*
 * JSON-decoded salary entry. Unlike Expense it does not extend SugarRecord, so it is never stored
 * locally. The server's "id" maps to serverId, and the timestamp is the only field that can be
 * reset after decoding.
 */
package com.zalrafen.driviantasks.api.expense;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;

import java.io.Serializable;

public class Salary implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private double cost;

    @Expose
    private ExpenseType expense_type;

    @Expose
    private long timestamp;

    public int getServerId() {
        return serverId;
    }

    public double getCost() {
        return cost;
    }

    public ExpenseType getExpense_type() {
        return expense_type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
