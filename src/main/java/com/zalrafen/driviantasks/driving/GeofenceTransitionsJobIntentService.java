/*
 * Runs geofence intents as JobIntentService work off the main thread. Each intent is turned into a
 * GeofencingEvent; a missing event or an error code ends the work, and a transition is logged once
 * per triggering fence, named by its request id, which TripService sets to the task's server id.
 */
package com.zalrafen.driviantasks.driving;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Handles the geofence intents passed on by GeofenceBroadcastReceiver; a transition is only
 * logged.
 */
public class GeofenceTransitionsJobIntentService extends JobIntentService {

    private static final String TAG = "GeofenceTransitions";

    /**
     * Every geofence intent goes to the same job, so they are handled one after another.
     */
    private static final int JOB_ID = 573;

    /**
     * Static entry point for GeofenceBroadcastReceiver; the fixed JOB_ID puts every intent into
     * the same job queue.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // fromIntent returns null for an intent that carries no geofencing data
        if (geofencingEvent == null) {
            return;
        }

        // The numeric error code is turned into a readable status name for the log.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // One event may carry several fences; entering fences "15" and "22" together logs
            // "Enter: 15" and "Enter: 22".
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                Log.e(TAG, getTransitionString(geofenceTransition) + ": " + geofence.getRequestId());
            }
        } else {
            Log.e(TAG, "Invalid transition type: " + geofenceTransition);
        }
    }

    /**
     * Only called with ENTER, EXIT or DWELL after the check above, so the default branch means
     * dwell.
     */
    private String getTransitionString(int geofenceTransition) {
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Enter";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exit";
            default:
                return "Dwell";
        }
    }
}
