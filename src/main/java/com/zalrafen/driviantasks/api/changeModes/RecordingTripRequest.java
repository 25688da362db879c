/*
 * Records each switch of trip recording on or off as a Sugar ORM row, then sends the stored rows
 * to the server. Each request keeps the recording state, the user uri and the time in seconds at
 * which it was built. uploadRecordingTripRequests allows one background pass at a time. The pass
 * hands every row to Retrofit, removes a row once its post succeeds and keeps it otherwise. It
 * then waits on the shared semaphore for one permit per row sent, so it finishes only after all
 * replies have been handled.
 */
package com.zalrafen.driviantasks.api.changeModes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class RecordingTripRequest extends SugarRecord implements Serializable {

    @Expose
    private String user;
    @Expose
    private long timestamp;
    @Expose
    private boolean is_recording_trips;

    private static RecordingTripOperation uploadRecordingTripOperation;

    /**
     * Each reply of a pass, success or failure, releases one permit; the pass waits for as many as
     * it sent.
     */
    private static Semaphore sendSemaphore;

    /**
     * Sugar ORM needs this no-argument constructor to load instances from stored rows.
     */
    public RecordingTripRequest() { }

    public RecordingTripRequest(boolean state, String userUri) {

        is_recording_trips = state;
        user = userUri;
        // Integer division drops the milliseconds: 1,700,000,000,500 ms becomes 1,700,000,000
        // seconds.
        timestamp = System.currentTimeMillis() / 1000L;
    }

    public static void uploadRecordingTripRequests(Context context){

        // A new pass is launched only if there was none before or the previous one has left the
        // running state; otherwise the call does nothing.
        if(uploadRecordingTripOperation == null){
            uploadRecordingTripOperation = (RecordingTripOperation)new RecordingTripOperation().execute(context);
        }
        else {
            if(uploadRecordingTripOperation.getStatus() != AsyncTask.Status.RUNNING){
                uploadRecordingTripOperation = (RecordingTripOperation)new RecordingTripOperation().execute(context);
            }
        }
    }

    private static class RecordingTripOperation extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            User currentUser = User.getCurrentUser(context);

            if(currentUser != null) {
                // All stored requests are posted regardless of user; each post completes on its
                // own callback, and the pass waits for them: a pass started before the replies
                // would post the same rows again.
                Iterator<RecordingTripRequest> recordingTripRequestIterator = Select.from(RecordingTripRequest.class).iterator();
                sendSemaphore = new Semaphore(0);
                int sent = 0;
                while(recordingTripRequestIterator.hasNext()) {
                    RecordingTripRequest recordingTripRequest = recordingTripRequestIterator.next();
                    uploadRecordingTripRequest(recordingTripRequest, context);
                    sent++;
                }
                // Blocks until every reply has released its permit; when nothing was sent, this
                // takes zero permits and returns immediately.
                sendSemaphore.acquireUninterruptibly(sent);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    private static void uploadRecordingTripRequest(final RecordingTripRequest recordingTripRequest, Context context){
        APIInterface apiService = APIService.getInstance(context);
        apiService.postRecordingTrip(recordingTripRequest, new Callback<RecordingTripRequest>() {
            @Override
            public void success(RecordingTripRequest recordingTripRequestResponse, Response response) {
                // A success logs and removes the row. A failure only logs and keeps the row for
                // the next pass. Both release one permit.
                Log.e("Success recording trip", "recording trip");
                recordingTripRequest.delete();
                sendSemaphore.release();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Failure recording trip", "recording trip");
                sendSemaphore.release();
            }
        });
    }
}
