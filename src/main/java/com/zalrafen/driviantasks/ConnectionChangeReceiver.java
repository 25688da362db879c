package com.zalrafen.driviantasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.changeModes.RecordingTripRequest;
import com.zalrafen.driviantasks.api.evidence.DeleteEvidence;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.FormRequest;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.task.UpdateTaskRequest;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.PositionHistory;
import com.zalrafen.driviantasks.api.vehicle.VehicleExpense;
import com.zalrafen.driviantasks.driving.PublicTripDataModel;

/**
 * Receives connectivity changes (android.net.conn.CONNECTIVITY_CHANGE) and, once the device is
 * connected again, sends every request that was stored while offline.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * The broadcast also arrives when the connection is lost, and while nobody is signed in; only
     * a connected device with a stored user uploads.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, so the uploads started from here must stay
        // asynchronous.
        if (Utils.isInternetAvailable(context) && User.getCurrentUser(context) != null) {
            uploadOfflineInfo(context);
        }
    }

    /**
     * Starts the upload of each offline queue. Each uploader runs its own AsyncTask and ignores
     * the call while its previous pass is still running; the AsyncTasks run one after another in
     * this order, task statuses first.
     */
    public static void uploadOfflineInfo(Context context) {
        // Each call only starts its AsyncTask and returns, so this method never waits for an
        // upload. A queue that is still uploading when a new broadcast arrives is skipped, not
        // started twice.
        TaskStatusRequest.uploadTaskStatusRequests(context);
        UpdateTaskRequest.uploadUpdateTaskRequest(context);
        FormRequest.uploadFormRequests(context);
        TaskArrival.uploadTaskArrivalRequests(context);
        Evidence.uploadEvidences(context);
        DeleteEvidence.uploadDeleteEvidences(context);
        ClockOutRequest.uploadClockOutRequests(context);
        RecordingTripRequest.uploadRecordingTripRequests(context);
        PositionHistory.uploadLocationHistories(context);
        VehicleExpense.uploadVehicleExpences(context);
        PublicTripDataModel.uploadOfflinePublicTrips(context);
    }
}
