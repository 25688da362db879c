/*
 * Queues task status changes on the device and uploads them as one batch when asked. Each change
 * is stored as a row with a millisecond timestamp and the current user's organization.
 * uploadTaskStatusRequests starts a background operation that reads that organization's rows
 * oldest first, turns them into TaskStatus objects, posts them together and blocks on a semaphore
 * until the callback answers. Success deletes every sent row; a 400 reply deletes only the entries
 * flagged as invalid links and schedules one more pass, and any other failure keeps the rows for a
 * later call.
 */
package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class TaskStatusRequest extends SugarRecord implements Serializable {

    @Expose private long timestamp;
    @Expose private double location_latitude;
    @Expose private double location_longitude;
    @Expose private int status;
    @Expose private boolean is_successfully_completed;
    @Expose private String taskStatus_description;
    @Expose private String task;
    @Expose private String organization;
    /**
     * Comma-separated team user ids, filled only for closed statuses and parsed back by
     * getDeviceUsers.
     */
    @Expose private String deviceUsersString;

    /**
     * Set when a 400 response named entries with an invalid task link, which are then dropped, so
     * one more upload pass sends the rest after the current one finishes.
     */
    private static boolean uploadAgain;
    private static Context localContext;

    private static Semaphore sendSemaphore;
    private static UploadOperation uploadOperation;

    public TaskStatusRequest() {
    }

    public TaskStatusRequest(TaskStatus status) {
        // Milliseconds; the upload divides by 1000 when it builds the TaskStatus.
        this.timestamp = System.currentTimeMillis();
        this.location_latitude = status.getLocationLatitude();
        this.location_longitude = status.getLocationLongitude();
        this.status = status.getStatus();
        this.is_successfully_completed = status.isSuccessfullyCompleted;
        this.taskStatus_description = status.getDescription();
        this.task = status.getTask();
        User currentUser = User.getCurrentUser(null);
        this.organization = currentUser.getOrganization();
        // Only closing statuses carry the team; for any other status the string stays null and
        // getDeviceUsers returns an empty list.
        if (this.status == Task.CLOSED) {
            this.deviceUsersString = User.getTeamUsersIds().toString();
            Log.e("Users1: ", this.deviceUsersString);
            // Strips the brackets from the list's toString, e.g. [3, 7] becomes 3, 7, and an empty
            // team gives an empty string.
            this.deviceUsersString = this.deviceUsersString.substring(1, this.deviceUsersString.length() - 1);
            Log.e("Users2: ", this.deviceUsersString);
        }
    }

    public static void uploadTaskStatusRequests(Context context) {
        if (context == null) {
            return;
        }
        // A new pass starts only if none was started or the last one is no longer running, so a
        // call made during a pass starts nothing.
        if (uploadOperation == null) {
            localContext = context;
            uploadOperation = (UploadOperation) new UploadOperation().execute(context);
        } else if (uploadOperation.getStatus() != AsyncTask.Status.RUNNING) {
            localContext = context;
            uploadOperation = (UploadOperation) new UploadOperation().execute(context);
        }
    }

    private static class UploadOperation extends AsyncTask<Context, Void, String> {
        protected String doInBackground(Context... params) {
            Context context = params[0];
            Log.e("Status", "Start 1");
            try {
                uploadTaskStatusRequest(context);
            } catch (InterruptedException e) {
                // An interrupted wait is only logged; the operation still reports Executed.
                e.printStackTrace();
            }
            Log.e("Status", "Stop 1");
            return "Executed";
        }

        protected void onPostExecute(String result) {
            Log.e("Status", result);
            // Runs after the background work, so a flag set by a 400 reply is read only once that
            // pass is over; clearing it first means another pass follows only if the next reply
            // sets it again.
            if (uploadAgain) {
                uploadAgain = false;
                uploadOperation = (UploadOperation) new UploadOperation().execute(localContext);
            }
        }
    }

    private static void uploadTaskStatusRequest(final Context context) throws InterruptedException {

        String organization = User.getCurrentUser(context).getOrganization();
        // Starts at -1 so that acquire(0) blocks until the callback releases once
        sendSemaphore = new Semaphore(-1, true);

        // Only the current organization's rows, oldest first; the entries of a 400 reply are
        // matched to this list by index.
        final List<TaskStatusRequest> taskStatusRequestList = Select.from(TaskStatusRequest.class).where(Condition.prop("organization").eq(organization)).orderBy("timestamp").list();

        if (taskStatusRequestList.size() > 0) {

            List<TaskStatus> list = new ArrayList<>();

            for (int i = 0; i < taskStatusRequestList.size(); i++) {
                TaskStatusRequest taskStatusRequest = taskStatusRequestList.get(i);
                TaskStatus taskStatus = new TaskStatus(taskStatusRequest);
                // Overrides the millisecond value copied by the constructor, e.g. 1700000000123
                // becomes 1700000000.
                taskStatus.setTimestamp(taskStatusRequest.getTimestamp() / 1000);
                taskStatus.setDeviceUsers(taskStatusRequest.getDeviceUsers());
                list.add(taskStatus);
            }

            APIService.getInstance(context).postOfflineTaskStatus(list, new Callback<List<TaskStatus>>() {
                @Override
                public void success(List<TaskStatus> taskStatuses, Response response) {
                    Log.e("Status", "Success");
                    for (int i = 0; i < taskStatusRequestList.size(); i++) {
                        taskStatusRequestList.get(i).delete();
                    }
                    sendSemaphore.release();
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Status", "Failure");
                    if (error.getResponse() != null) {
                        Log.e("Status", error.getResponse().getStatus() + "");
                        if (error.getResponse().getStatus() == 400) {
                            // Reads the raw error body, which is parsed as a JSON array with one
                            // entry per posted status.
                            String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            try {
                                JSONArray arr = new JSONArray(responseBody);
                                for (int i = 0; i < arr.length(); i++) {
                                    // Entry i belongs to the i-th posted row; only rows whose
                                    // entry mentions an invalid hyperlink are deleted, so the
                                    // others stay queued for the extra pass.
                                    if (arr.get(i).toString().contains("Invalid hyperlink")) {
                                        taskStatusRequestList.get(i).delete();
                                        uploadAgain = true;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Released on every failure, including non-400 errors and bodies that fail to
                    // parse, so the waiting background thread is woken whatever the error.
                    sendSemaphore.release();
                }
            });
            // Holds the background thread until success or failure releases once, so onPostExecute
            // runs only after the outcome, including uploadAgain, is known.
            sendSemaphore.acquire(0);
        }
    }

    public String getDeviceUsersString() {
        return deviceUsersString;
    }

    public void setDeviceUsersString(String deviceUsersString) {
        this.deviceUsersString = deviceUsersString;
    }

    /**
     * Splits on commas and trims, so 3, 7 gives [3, 7]; blank pieces such as the one from an empty
     * string are skipped, and a null string gives an empty list.
     */
    private List<Integer> getDeviceUsers() {
        List<Integer> deviceUsers = new ArrayList<>();
        String deviceUsersString = getDeviceUsersString();
        if (deviceUsersString != null) {
            String[] deviceUsersStringArray = deviceUsersString.split(",");
            for (String aDeviceUsersStringArray : deviceUsersStringArray) {
                if (aDeviceUsersStringArray != null && aDeviceUsersStringArray.length() > 0) {
                    deviceUsers.add(Integer.parseInt(aDeviceUsersStringArray.trim()));
                }
            }
        }
        return deviceUsers;
    }

    public long getTimestamp() {
        return timestamp;
    }
    public double getLocation_latitude() {
        return location_latitude;
    }
    public double getLocation_longitude() {
        return location_longitude;
    }
    public int getStatus() {
        return status;
    }
    public boolean isIs_successfully_completed() {
        return is_successfully_completed;
    }
    public String getTaskStatus_description() {
        return taskStatus_description;
    }
    public String getTask() {
        return task;
    }
}
