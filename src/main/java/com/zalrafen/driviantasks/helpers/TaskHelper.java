/*
 * Drives task lifecycle changes from the UI: starting, arriving, clearing the arrival, suspending,
 * closing, and moving a task's location. Status and arrival operations update the in-memory Task
 * and the locally stored copy through Task's static helpers and send the change to the server
 * through APIService. Starting, suspending and closing also broadcast an intent so other
 * components learn of the change. When the server call fails, arrival and status changes are saved
 * as TaskArrival or TaskStatusRequest records, except in beginTask, which leaves failure to the
 * caller's callback. Location updates reach local storage only after the server accepts them.
 */
package com.zalrafen.driviantasks.helpers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.task.Coordinates;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskHelper {
    static final String TAG = "tbtTaskHelper";

    public static void beginTask(Task task, Callback<TaskStatus> callback, AppCompatActivity activity, Location lastLocation) {
        Coordinates currentLocation = null;
        if (lastLocation != null) {
            currentLocation = new Coordinates(lastLocation.getLatitude(),
                    lastLocation.getLongitude());
        }
        // This runs before the new status is posted and stored, so the previously in-progress task
        // is handled before this one becomes IN_PROGRESS.
        Task.suspendCurrentTaskInProgress(activity, currentLocation);
        // requireNonNull makes a null task fail here, before any status for it is posted.
        broadcastStartedTask(Objects.requireNonNull(task), activity);

        // Status 3: in progress
        TaskStatus status = new TaskStatus(Objects.requireNonNull(task).getResourceUri(), "", Task.IN_PROGRESS, currentLocation);
        // Failure handling is left entirely to the caller's callback. Unlike suspendTask, no
        // TaskStatusRequest is saved here.
        APIService.getInstance(activity).postTaskStatus(status, callback);

        // The local status is set right after the request is sent, without waiting for the
        // response, so it shows in progress even when offline.
        task.setCurrentStatus(Task.IN_PROGRESS);
        Task.updateTaskStatus(Objects.requireNonNull(task).getServerId(), Task.IN_PROGRESS);
    }

    private static void broadcastStartedTask(Task task, AppCompatActivity activity) {
        activity.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        // Broadcast a new intent with the task started info.
        Intent intent = new Intent();
        // Receivers match on this action string. The extra carries the task's server id under the
        // key task.
        intent.setAction("com.zalrafen.drivianproandroid.STARTED_NEW_TASK");
        intent.putExtra("task", task.getServerId());
        activity.sendBroadcast(intent);
    }

    public static void arriveAtTaskDestination(final Task task, final AppCompatActivity activity, final Location lastLocation) {
        if (task != null && activity != null) {
            // The time is in seconds since the epoch, sent as a string and stored as a long. For
            // example, 5,999 ms becomes 5.
            final long timestamp = System.currentTimeMillis() / 1000;
            JSONObject object = new JSONObject();
            try {
                object.put("arrival_datetime", "" + timestamp);
                if (lastLocation != null) {
                    JSONObject geoJsonPoint = new JSONObject();
                    geoJsonPoint.put("type", "Point");
                    // GeoJSON lists longitude before latitude. For example, latitude 40.1 and
                    // longitude -8.6 become [-8.6,40.1].
                    geoJsonPoint.put("coordinates", new JSONArray("[" + lastLocation.getLongitude() + "," + lastLocation.getLatitude() + "]"));

                    object.put("arrival_point", geoJsonPoint);
                }
                // Round-trips the JSON through Gson to get a plain map for the PATCH body. The
                // timestamp stays a string, and Gson turns any JSON numbers into Double.
                final Map<String, Object> mapped_fields = new Gson().fromJson(object.toString(),
                        new TypeToken<HashMap<String, Object>>() {
                        }.getType());

                // The in-memory and stored copies are updated before the request, so the arrival
                // is recorded even if the server is unreachable.
                Objects.requireNonNull(task).setArrivalDatetime(timestamp);
                Task.updateTaskArrivalDatetime(task.getServerId(), timestamp);

                APIService.getInstance(activity).patchTask(task.getServerId(), mapped_fields, new Callback<Task>() {
                    @Override
                    public void success(Task patchedTask, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure, the arrival is saved with the same location and timestamp,
                        // so the record keeps the original arrival time rather than the time it is
                        // saved.
                        new TaskArrival(lastLocation, timestamp, task.getServerId(), activity).save();
                    }
                });
            } catch (JSONException e) {
                // No JSONException can leave partial state behind: it can only come from the JSON
                // building, which all happens before anything is stored or sent.
                e.printStackTrace();
            }
        }
        else
            Log.e(TAG, "ERROR: arriveAtTaskDestination(). Task or Activity was null");
    }

    /**
     * Clears the arrival by sending and storing timestamp 0. The task must be non-null.
     * lastLocation is used only in the failure record, and no arrival point is sent.
     */
    public static void resetTaskArrivalDateTime(final Task task, final AppCompatActivity activity, final Location lastLocation) {
        try {
            final long timestamp = 0;
            JSONObject object = new JSONObject();
            object.put("arrival_datetime", "" + timestamp);

            final Map<String, Object> mapped_fields = new Gson().fromJson(object.toString(),
                    new TypeToken<HashMap<String, Object>>() {
                    }.getType());

            Objects.requireNonNull(task).setArrivalDatetime(timestamp);
            Task.updateTaskArrivalDatetime(task.getServerId(), timestamp);

            APIService.getInstance(activity).patchTask(task.getServerId(), mapped_fields, new Callback<Task>() {
                @Override
                public void success(Task patchedTask, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    // The saved record carries timestamp 0, the cleared value.
                    new TaskArrival(lastLocation, timestamp, task.getServerId(), activity).save();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void suspendTask(Task task, Context context, Location lastLocation) {
        if (context != null && task != null) {
            Intent intent = new Intent();
            // This broadcast is sent before the status request and uses the same action as
            // closing, so receivers cannot tell a suspend from a close by the action alone.
            intent.setAction("com.zalrafen.drivianproandroid.SUSPENDED_CLOSED_TASK");
            context.sendBroadcast(intent);

            Coordinates currentLocation = null;
            if (lastLocation != null) {
                currentLocation = new Coordinates(lastLocation.getLatitude(),
                        lastLocation.getLongitude());
            }
            // Status 4: suspended
            final TaskStatus taskStatus = new TaskStatus(Objects.requireNonNull(task).getResourceUri(), "", Task.SUSPENDED, currentLocation);
            // Unlike beginTask, this method handles failure itself by saving the status to be
            // tried later, and callers get no result.
            APIService.getInstance(context).postTaskStatus(taskStatus, new Callback<TaskStatus>() {
                @Override
                public void success(TaskStatus taskStatus, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    new TaskStatusRequest(taskStatus).save();
                }
            });

            // As in beginTask, the local status changes without waiting for the server.
            task.setCurrentStatus(Task.SUSPENDED);
            Task.updateTaskStatus(Objects.requireNonNull(task).getServerId(), Task.SUSPENDED);
        }
        else
            Log.e(TAG, "ERROR: The requirements for suspendTask() were not met. Returning.");
    }

    /**
     * Lets the user close the task as completed or not completed, with a reason. Completed is
     * selectable only when every evidence is present and the answered form items reach the form's
     * item count.
     */
    public static void createCloseTaskConfirmationDialog(final AppCompatActivity activity, final Task task, @Nullable final Callback<TaskStatus> callback, Location lastLocation) {
        View btnLayout = activity.getLayoutInflater().inflate(R.layout.dialog_close_task, null);

        final RadioButton notCompleted = (RadioButton) btnLayout.findViewById(R.id.radioNotCompleted);
        final RadioButton completed = (RadioButton) btnLayout.findViewById(R.id.radioCompleted);

        // Counts the answered form items for this task (checked yes, or given a value, as the
        // form counts its valid items) to decide whether closing as completed is allowed.
        Iterator<Item> items = Item.getItemsByTask(task.getResourceUri());
        int doneItems = 0;
        while (items.hasNext()) {
            Item item = items.next();
            if (Boolean.TRUE.equals(item.getChecked()) || item.getValue() != null)
                doneItems++;
        }

        // The expected item count is invalid plus valid items, and it stays 0 when there is no
        // form, leaving the decision to evidences alone. For example, a form with 3 valid and 2
        // invalid items needs doneItems to be at least 5.
        int num_items = 0;
        if (task.getForm() != null)
            num_items = task.getForm().getInvalidItems() + task.getForm().getValidItems();

        // Pre-checking not completed and disabling completed is the only gate, and the positive
        // action reads notCompleted, so the choice cannot switch to completed.
        if (!Objects.requireNonNull(task).hasAllEvidences() || doneItems < num_items) {
            notCompleted.setChecked(true);
            completed.setEnabled(false);
        }

        new MaterialDialog.Builder(activity)
                .title(R.string.task_close_type)
                .customView(btnLayout, true).positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive((materialDialog, dialogAction) -> {
                    final String description = ((EditText) Objects.requireNonNull(materialDialog.getCustomView()).findViewById(R.id.why)).getText().toString();
                    // Completed means the not-completed radio is unchecked, so if neither radio is
                    // checked the task closes as completed.
                    final boolean isCompleted = !notCompleted.isChecked();

                    Coordinates currentLocation = null;
                    if (lastLocation != null) {
                        currentLocation = new Coordinates(lastLocation.getLatitude(),
                                lastLocation.getLongitude());
                    }

                    // This progress dialog is dismissed in both callback branches, before
                    // finishCloseTask runs.
                    final MaterialDialog dialog = Utils.createProgressDialog(activity);
                    // Status 0: closed
                    final TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), description, Task.CLOSED, currentLocation);
                    taskStatus.setSuccessfullyCompleted(isCompleted);
                    final Callback<TaskStatus> statusCallback = new Callback<TaskStatus>() {
                        @Override
                        public void success(TaskStatus taskStatus, Response response) {
                            dialog.dismiss();
                            // The local close is applied on success and on failure alike, so the
                            // task is closed locally whether or not the server received it. The
                            // caller's callback is notified only after that.
                            finishCloseTask(activity, task, isCompleted, description, taskStatus);
                            if (callback != null)
                                callback.success(taskStatus, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Add the taskStatus request to the database to be tried later.
                            new TaskStatusRequest(taskStatus).save();
                            dialog.dismiss();
                            finishCloseTask(activity, task, isCompleted, description, taskStatus);
                            if (callback != null)
                                callback.failure(error);
                        }
                    };
                    APIService.getInstance(activity).postTaskStatus(taskStatus, statusCallback);
                })
                .show();
    }

    /**
     * Applies the close to the in-memory task and to local storage, using the timestamp from the
     * posted TaskStatus, then broadcasts the same action that suspendTask uses.
     */
    private static void finishCloseTask(final AppCompatActivity activity, Task task, boolean isCompleted, String description, TaskStatus taskStatus) {
        Objects.requireNonNull(task).setCurrentStatus(Task.CLOSED);
        task.setSuccessfullyCompleted(isCompleted);
        task.setCurrentStatusDescription(description);
        Task.updateTaskStatusCompleted(task.getServerId(), Task.CLOSED, isCompleted, taskStatus.getTimestamp(), description, true);

        Intent intent = new Intent();
        intent.setAction("com.zalrafen.drivianproandroid.SUSPENDED_CLOSED_TASK");
        activity.sendBroadcast(intent);
    }

    /**
     * Sends the new coordinates as strings, so the task must have a stored location with a server
     * id. Local storage changes only from the server's response, so a failed request leaves the
     * stored location unchanged.
     */
    public static void updateTaskLocationRequest(final Task task, GeoPoint currentLocation, final Context context, final boolean showFeedbackMessage, final Callback<com.zalrafen.driviantasks.api.Location> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("location_latitude", currentLocation.getLatitude() + "");
        params.put("location_longitude", currentLocation.getLongitude() + "");
        APIService.getInstance(context).patchLocation(Objects.requireNonNull(task).getLocation().getServerId(), params, new Callback<com.zalrafen.driviantasks.api.Location>() {
            @Override
            public void success(com.zalrafen.driviantasks.api.Location location, Response response) {
                // Copies the coordinates returned by the server, not the requested ones, into the
                // stored location and saves it.
                com.zalrafen.driviantasks.api.Location storedLocation = task.getLocation();
                storedLocation.setLocationLatitude(location.getLocationLatitude());
                storedLocation.setLocationLongitude(location.getLocationLongitude());
                storedLocation.save();
                if (showFeedbackMessage) {
                    new MaterialDialog.Builder(context)
                            .title(R.string.action_update_location)
                            .content(R.string.success_update_task_location)
                            .positiveText(R.string.ok)
                            .show();
                }
                if (callback != null)
                    callback.success(location, response);
            }
            @Override
            public void failure(RetrofitError error) {
                // showFeedbackMessage controls both the success dialog and this network-error
                // dialog. The callback is notified either way.
                if (showFeedbackMessage) {
                    Utils.showNetworkErrorModeDialog(context);
                }
                if (callback != null)
                    callback.failure(error);
            }
        });
    }
}
