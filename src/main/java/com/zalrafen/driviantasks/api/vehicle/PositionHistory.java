/*
 * Records timestamped vehicle positions in the local Sugar ORM table and uploads them to the
 * server in bulk. A caller builds a row from an Android Location and saves it.
 * uploadLocationHistories then starts a background pass that reads every stored row oldest first,
 * posts them in one request, and deletes them once the server accepts. A static semaphore keeps
 * the pass open until the reply arrives, and the static task reference lets a new pass start only
 * while none is running.
 */
package com.zalrafen.driviantasks.api.vehicle;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PositionHistory extends SugarRecord implements Serializable {

    @Expose
    private int user;

    @Expose
    private long vehicle;

    @Expose
    private boolean isOnTrip;

    @Expose
    private boolean isStopped;

    @Expose
    private String timestamp;

    @Expose
    private double speed;

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    private static PositionHistoryOperation positionHistoryOperation;

    private static Semaphore sendSemaphore;

    public PositionHistory() {

    }

    /**
     * Copies the fix from location: its UTC time, its speed in metres per second and its
     * coordinates, so location must not be null. Milliseconds are dropped by the pattern, so
     * getTime() values of 1500 and 1999 give the same timestamp string.
     */
    public PositionHistory(int user, long vehicle, boolean isOnTrip, boolean isStopped, Location location) {
        this.user = user;
        this.vehicle = vehicle;
        this.isOnTrip = isOnTrip;
        this.isStopped = isStopped;

        // Stored in UTC as "yyyy-MM-dd HH:mm:ss", so string order matches time order for the
        // orderBy("timestamp") query. Locale.US keeps the digits ASCII, as the server reads them.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestamp = simpleDateFormat.format(new Date(location.getTime()));


        speed = location.getSpeed();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Starts a pass when none exists yet or when the last one is in any state other than RUNNING,
     * such as pending or finished. While a pass runs the call does nothing, so repeated triggers
     * don't post the same rows twice. AsyncTask requires execute to be called on the main thread.
     */
    public static void uploadLocationHistories(Context context){
        if(positionHistoryOperation == null) {
            positionHistoryOperation = new PositionHistoryOperation();
            positionHistoryOperation.execute(context);
        } else if(positionHistoryOperation.getStatus() != AsyncTask.Status.RUNNING) {
            positionHistoryOperation = new PositionHistoryOperation();
            positionHistoryOperation.execute(context);
        }
    }

    private static void uploadPositionHistory(final PositionHistory positionHistory, final Context context) {
        APIService.getInstance(context).postPositionHistory(positionHistory, new Callback<PositionHistory>() {
            @Override
            public void success(PositionHistory positionHistory, Response response) {
                positionHistory.delete();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private static class PositionHistoryOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            // Without a logged-in user nothing is sent and the rows stay stored.
            if(User.getCurrentUser(context) != null) {
                try {
                    // Starts below zero so the acquire below blocks until the upload callback releases it
                    sendSemaphore = new Semaphore(-1, true);
                    // Only rows saved before this query are sent and later deleted. Rows added
                    // while the request is out remain for the next pass.
                    final List<PositionHistory> positionHistoryList = Select.from(PositionHistory.class).orderBy("timestamp").list();
                    // With no rows there is no request and no wait, so the pass ends at once.
                    if(positionHistoryList.size() > 0) {
                        APIService.getInstance(context).postOfflinePositionHistory(positionHistoryList, new Callback<List<PositionHistory>>() {
                            @Override
                            public void success(List<PositionHistory> newPositionHistory, Response response) {
                                Log.e("Status", "Success");
                                // Deletes the rows in the list that was sent, not the objects in
                                // the server's reply, so each uploaded row leaves the table.
                                for(int i = 0; i < positionHistoryList.size(); i++){
                                    positionHistoryList.get(i).delete();
                                }
                                sendSemaphore.release();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e("Status", "Failure bulk position history");
                                // On failure the rows are kept for the next pass, and the release
                                // still lets the waiting pass end.
                                sendSemaphore.release();
                            }
                        });
                        // Permits start at -1, and acquiring zero waits until the count reaches at
                        // least zero. The single release in either callback brings it there.
                        sendSemaphore.acquire(0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String response) {
        }
    }
}
