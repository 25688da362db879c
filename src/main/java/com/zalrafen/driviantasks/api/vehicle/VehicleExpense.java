/*
 * Holds expenses recorded against a vehicle and a task, stores them locally and uploads them in
 * the background. The constructor stamps each entry with the current time and the current user's
 * organization. uploadVehicleExpences starts a pass that posts each stored expense of that
 * organization as a separate request, then waits on the shared semaphore until every request has
 * answered. An accepted expense is deleted together with its expense-type row, while a rejected
 * one stays stored for a later pass.
 */
package com.zalrafen.driviantasks.api.vehicle;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VehicleExpense extends SugarRecord implements Serializable {

    @Expose
    private User user;

    @Expose
    private String vehicle;

    @Expose
    private String organization;

    @Expose
    private String task;

    @Expose
    private ExpenseType expense_type;

    @Expose
    private long timestamp;

    @Expose
    private double cost;

    @Expose
    private String description;

    private static VehicleExpenseOperation vehicleExpenseOperation;

    /**
     * Each reply of a pass, success or failure, releases one permit; the pass waits for as many as
     * it sent.
     */
    private static Semaphore sendSemaphore;

    public VehicleExpense() {
    }

    public VehicleExpense(User user, String vehicle, String task, ExpenseType expense_type, double cost,
                          String description, Context context) {
        this.user = user;
        this.vehicle = vehicle;
        this.task = task;
        this.expense_type = expense_type;
        // Seconds since the epoch, truncated, so 12,999 ms becomes 12.
        this.timestamp = System.currentTimeMillis() / 1000;
        this.cost = cost;
        this.description = description;
        // A current user must exist here, because its result is used without a null check.
        organization = User.getCurrentUser(context).getOrganization();
    }

    /**
     * Starts a new pass unless the last one is still RUNNING, so overlapping calls don't post the
     * same rows again.
     */
    public static void uploadVehicleExpences(Context context){
        if(vehicleExpenseOperation == null) {
            vehicleExpenseOperation = new VehicleExpenseOperation();
            vehicleExpenseOperation.execute(context);
        } else if(vehicleExpenseOperation.getStatus() != AsyncTask.Status.RUNNING) {
            vehicleExpenseOperation = new VehicleExpenseOperation();
            vehicleExpenseOperation.execute(context);
        }
    }

    private static void uploadExpense(final VehicleExpense expense, final Context context){
        APIService.getInstance(context).postVehicleExpense(expense, new Callback<VehicleExpense>() {
            @Override
            public void success(VehicleExpense vehicleExpense, Response response) {
                // The stored expense-type row is removed along with the expense once the server
                // accepts it.
                expense.getExpense_type().delete();
                expense.delete();
                sendSemaphore.release();
            }

            @Override
            public void failure(RetrofitError error) {
                // A rejected expense stays stored for a later pass, and the release still counts
                // toward the pass's wait.
                sendSemaphore.release();
            }
        });
    }

    public ExpenseType getExpense_type() {
        return expense_type;
    }

    private static class VehicleExpenseOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            if(User.getCurrentUser(context) != null) {
                // Only expenses of the current user's organization are posted, and all others stay
                // stored.
                String organization = User.getCurrentUser(context).getOrganization();
                // Each row gets its own asynchronous request. The rows stay stored until their
                // replies are handled, so the pass ends only then: a pass started meanwhile would
                // post them again.
                Iterator<VehicleExpense> iterator = Select.from(VehicleExpense.class)
                        .where(Condition.prop("organization").eq(organization)).iterator();
                sendSemaphore = new Semaphore(0);
                int sent = 0;
                while(iterator.hasNext()){
                    VehicleExpense expense = iterator.next();
                    uploadExpense(expense, context);
                    sent++;
                }
                // Blocks until one permit per request has come back. With no rows sent the count
                // is zero and the call returns at once. Because the wait is uninterruptible, the
                // pass cannot end before every reply is handled.
                sendSemaphore.acquireUninterruptibly(sent);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String response) {
        }
    }
}
