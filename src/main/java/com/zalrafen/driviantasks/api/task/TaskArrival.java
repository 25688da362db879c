/*
 * Records when and where the user arrived at a task, stores it as a SugarRecord row, and later
 * sends it to the server as a task patch. uploadTaskArrivalRequests starts a background pass,
 * unless one is running, over the rows tagged with the current user's organisation. Each row
 * becomes a JSON body with the arrival time and, when a position was recorded, a GeoJSON point. A
 * row is deleted when the patch succeeds or the server answers "Not found"; any other failure
 * keeps it for a later pass.
 */
package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskArrival extends SugarRecord implements Serializable {

    /**
     * Last pass started, shared across calls so that only one pass runs at a time.
     */
    private static TaskArrivalOperation uploadTaskArrivaloperation;

    @Expose
    private double longitude;

    @Expose
    private double latitude;

    @Expose
    private long timestamp;

    @Expose
    private int taskId;

    @Expose
    private String organization;

    /**
     * No-argument constructor that SugarRecord uses when it rebuilds rows read from the database.
     */
    public TaskArrival() {

    }

    /**
     * A null location leaves both coordinates at 0.0, which the upload reads as "no position". The
     * organisation is copied from the logged-in user at creation time, and it later decides which
     * pass sends this row.
     */
    public TaskArrival(Location lastLocation, long time, int taskId, Context context) {
        if (lastLocation != null) {
            this.longitude = lastLocation.getLongitude();
            this.latitude = lastLocation.getLatitude();
        }
        this.timestamp = time;
        this.taskId = taskId;
        this.organization = User.getCurrentUser(context).getOrganization();
    }

    public static void uploadTaskArrivalRequests(Context context) {

        // Same guard as in FormRequest: a pass starts unless the last one is still running.
        if (TaskArrival.uploadTaskArrivaloperation == null) {
            TaskArrival.uploadTaskArrivaloperation = (TaskArrivalOperation) new TaskArrivalOperation().execute(context);
        } else if (TaskArrival.uploadTaskArrivaloperation.getStatus() != AsyncTask.Status.RUNNING) {
            TaskArrival.uploadTaskArrivaloperation = (TaskArrivalOperation) new TaskArrivalOperation().execute(context);
        }
    }

    private static void uploadTaskArrivalRequest(final TaskArrival taskArrivalRequest, final Context context) {
        try {
            JSONObject jsonTask = new JSONObject();
            // The long timestamp is sent as its decimal text, e.g. 12345 becomes "12345".
            jsonTask.put("arrival_datetime", taskArrivalRequest.timestamp + "");
            // A latitude of 0.0 means no position was recorded, so no arrival_point is added.
            if (taskArrivalRequest.latitude != 0.0) {
                JSONObject arrivalPoint = new JSONObject();
                arrivalPoint.put("type", "Point");
                // GeoJSON order is longitude then latitude: longitude -3.7 and latitude 40.4 give
                // [-3.7,40.4].
                JSONArray coordinates = new JSONArray("[" + taskArrivalRequest.longitude + "," + taskArrivalRequest.latitude + "]");
                arrivalPoint.put("coordinates", coordinates);
                jsonTask.put("arrival_point", arrivalPoint);
            }
            // Round-trips through Gson to turn the org.json object into a plain Map for the API
            // body; the nested point becomes a map as well.
            Map<String, Object> body = new Gson().fromJson(jsonTask.toString(),
                    new TypeToken<HashMap<String, Object>>() {}.getType());
            APIService.getInstance(context).patchTask(taskArrivalRequest.getTaskId(), body, new Callback<Task>() {
                @Override
                public void success(Task task, Response response) {
                    taskArrivalRequest.delete();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Only a response body containing "Not found" drops the row, since the patch
                    // can never succeed then. A failure with no response, or any other server
                    // error, keeps the row for retry.
                    if (error.getResponse() != null && error.getResponse().getBody() != null && Utils.decodeRetrofitBody(error.getResponse().getBody()).contains("Not found")) {
                        taskArrivalRequest.delete();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private int getTaskId() {
        return taskId;
    }

    private static class TaskArrivalOperation extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            String organization;
            if (User.getCurrentUser(context) != null) {
                organization = User.getCurrentUser(context).getOrganization();
                // Rows tagged with another organisation are skipped and stay stored.
                Iterator<TaskArrival> taskArrivalRequests = Select.from(TaskArrival.class).where(Condition.prop("organization").eq(organization)).iterator();
                while (taskArrivalRequests.hasNext()) {
                    // Each call only issues the request; the server's replies arrive later through
                    // the callbacks, possibly after this pass has returned.
                    TaskArrival.uploadTaskArrivalRequest(taskArrivalRequests.next(), context);
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }
}
