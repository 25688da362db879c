/*
 * Receives activity-recognition results on an IntentService worker thread and turns them into app
 * broadcasts. For each probable activity whose confidence passes a threshold, it sends a
 * NEW_ACTIVITY intent whose "activity" extra holds an integer code. The codes are: in vehicle 0,
 * running 1, on foot and walking both 2, bicycle 3, still 4, unknown 5, tilting 6. The in-vehicle
 * case uses a lower threshold than the rest. A single result can produce several broadcasts, one
 * for each qualifying activity, in list order. Activity types not listed in the switch are
 * dropped.
 */
package com.zalrafen.driviantasks.driving;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class ActivityRecognizedService extends IntentService {
    /**
     * The comparison is strict, so an activity needs confidence 75 or more to be broadcast.
     */
    private static final int CONFIDENDE_LEVEL = 74;
    /**
     * Used only for IN_VEHICLE, where confidence 50 or more is enough. This makes driving easier
     * to report than the other activities.
     */
    private static final int CONFIDENDE_LEVEL_START = 49;


    /**
     * The name labels the worker thread the IntentService creates.
     */
    public ActivityRecognizedService(String name) {
        super(name);
    }

    /**
     * Android creates services through a public no-argument constructor, so this is the one the
     * system uses.
     */
    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    /**
     * Runs on the service's worker thread, one intent at a time. Intents that carry no recognition
     * result are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // If the intent contains an update
        if (ActivityRecognitionResult.hasResult(intent)) {

            // Get the update
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            handleDetectedActivities(result.getProbableActivities());
        }

    }

    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Log.e("NEW ACTIVITY", "NEW ACTIVITY");
            // Broadcast each sufficiently confident activity with the app's own activity code
            for (DetectedActivity activity : probableActivities) {
                // Example: probable activities IN_VEHICLE 60 and STILL 30 produce a single
                // broadcast with code 0, because STILL does not reach 75. IN_VEHICLE logs its
                // confidence even when it fails the threshold; the other cases log only when they
                // pass.
                switch (activity.getType()) {
                    case DetectedActivity.IN_VEHICLE: {
                        Log.e("ActivityRecogition", "In Vehicle: " + activity.getConfidence());
                        if(activity.getConfidence() > CONFIDENDE_LEVEL_START) {
                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 0);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                    case DetectedActivity.ON_BICYCLE: {
                        if(activity.getConfidence() > CONFIDENDE_LEVEL) {
                            Log.e("ActivityRecogition", "On Bicycle: " + activity.getConfidence());
                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 3);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                    // ON_FOOT and WALKING share code 2, so a result with both at 75 or more sends
                    // two identical broadcasts.
                    case DetectedActivity.ON_FOOT: {
                        if(activity.getConfidence() > CONFIDENDE_LEVEL) {
                            Log.e("ActivityRecogition", "On Foot: " + activity.getConfidence());

                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 2);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                    case DetectedActivity.STILL: {
                        if(activity.getConfidence() > CONFIDENDE_LEVEL) {
                            Log.e("ActivityRecogition", "Still: " + activity.getConfidence());
                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 4);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                    case DetectedActivity.RUNNING: {
                        if(activity.getConfidence() > CONFIDENDE_LEVEL) {
                            Log.e("ActivityRecogition", "Running: " + activity.getConfidence());
                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 1);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                    case DetectedActivity.TILTING: {
                        if(activity.getConfidence() > CONFIDENDE_LEVEL) {
                            Log.e("ActivityRecogition", "Tilting: " + activity.getConfidence());
                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 6);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                    case DetectedActivity.WALKING: {
                        if(activity.getConfidence() > CONFIDENDE_LEVEL) {
                            Log.e("ActivityRecogition", "Walking: " + activity.getConfidence());
                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 2);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                    // Even an UNKNOWN activity is broadcast, with code 5, once it passes the
                    // general threshold.
                    case DetectedActivity.UNKNOWN: {
                        if(activity.getConfidence() > CONFIDENDE_LEVEL){
                            Log.e("ActivityRecogition", "Unknown: " + activity.getConfidence());
                            Intent intent = new Intent("com.zalrafen.drivianproandroid.NEW_ACTIVITY");
                            intent.putExtra("activity", 5);
                            sendBroadcast(intent);
                        }
                        break;
                    }
                }
            }
        }

}
