/*
 * Stores the expense types fetched from the server as local SugarRecord rows and reads them back.
 * saveExpenseTypes replaces the whole table, and getAllExpenseTypes and searchExpenseTypes then
 * query that local copy.
 */
package com.zalrafen.driviantasks.api.expenseTypes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ExpenseType extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    @Expose
    private boolean is_default;

    @Expose
    private String resource_uri;

    /**
     * Deletes every stored type before saving, so the table mirrors the given sequence. An empty
     * iterator leaves the table empty.
     */
    public static void saveExpenseTypes(Iterator<ExpenseType> itExpenseTypes) {
        ExpenseType.deleteAll(ExpenseType.class);
        while (itExpenseTypes.hasNext()) {
            ExpenseType expenseType = itExpenseTypes.next();
            expenseType.save();
        }
    }

    public static List<ExpenseType> getAllExpenseTypes() {
        return ExpenseType.listAll(ExpenseType.class);
    }

    /**
     * Matches a substring of the name column: "gas" becomes LIKE '%gas%'. A % or _ in search acts
     * as a wildcard.
     */
    public static List<ExpenseType> searchExpenseTypes(String search) {
        return Select.from(ExpenseType.class).where(Condition.prop("name").like("%" + search + "%")).list();
    }

    public String getName() {
        return name;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
}
