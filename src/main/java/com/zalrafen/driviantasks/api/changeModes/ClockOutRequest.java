/*
 * Stores each clock-in or clock-out change as a Sugar ORM row and later posts the stored rows to
 * the server. A request holds the working state, the user uri and the time it was built.
 * uploadClockOutRequests starts at most one background pass at a time. That pass posts every row
 * through Retrofit callbacks, deletes a row only when its post succeeds, and blocks on the shared
 * semaphore until every reply is back, so failed rows wait for a later pass.
 */
package com.zalrafen.driviantasks.api.changeModes;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIInterface;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClockOutRequest extends SugarRecord implements Serializable {

    @Expose
    private String user;
    @Expose
    private long timestamp;
    @Expose
    private boolean is_working;

    private static ClockOutOperation uploadClockOutOperation;

    /**
     * Each reply of a pass, success or failure, releases one permit; the pass waits for as many as
     * it sent.
     */
    private static Semaphore sendSemaphore;

    /**
     * Sugar ORM rebuilds instances from stored rows through this no-argument constructor.
     */
    public ClockOutRequest(){}

    public ClockOutRequest(boolean state, String userUri){

        is_working = state;
        user = userUri;
        // Milliseconds divided by 1000 give whole seconds with the remainder dropped:
        // 1,700,000,000,999 ms becomes 1,700,000,000.
        timestamp = System.currentTimeMillis() / 1000L;
    }

    public static void uploadClockOutRequests(Context context){

        // A pass starts when none has run yet or the last one is no longer running; a call made
        // while a pass runs is ignored.
        if(uploadClockOutOperation == null){
            uploadClockOutOperation = (ClockOutOperation)new ClockOutOperation().execute(context);
        }
        else {
            if(uploadClockOutOperation.getStatus() != AsyncTask.Status.RUNNING){
                uploadClockOutOperation = (ClockOutOperation)new ClockOutOperation().execute(context);
            }
        }
    }

    private static class ClockOutOperation extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            User currentUser = User.getCurrentUser(context);

            if(currentUser != null) {
                // Sends every stored request, not only the current user's; each is posted
                // asynchronously, and the rows stay stored until their replies are handled, so the
                // pass ends only then: a pass started meanwhile would post them again.
                Iterator<ClockOutRequest> clockOutRequestIterator = Select.from(ClockOutRequest.class).iterator();
                sendSemaphore = new Semaphore(0);
                int sent = 0;
                while(clockOutRequestIterator.hasNext()) {
                    ClockOutRequest clockOutRequest = clockOutRequestIterator.next();
                    uploadClockOutRequest(clockOutRequest, context);
                    sent++;
                }
                // With no stored rows, sent is zero and this returns at once.
                sendSemaphore.acquireUninterruptibly(sent);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    private static void uploadClockOutRequest(final ClockOutRequest clockOutRequest, Context context){
        APIInterface apiService = APIService.getInstance(context);
        apiService.postClockOut(clockOutRequest, new Callback<ClockOutRequest>() {
            @Override
            public void success(ClockOutRequest clockOutRequestResponse, Response response) {
                // Only a confirmed post removes the row; after a failure it stays for the next
                // pass.
                clockOutRequest.delete();
                sendSemaphore.release();
            }

            @Override
            public void failure(RetrofitError error) {
                sendSemaphore.release();
            }
        });
    }




}
