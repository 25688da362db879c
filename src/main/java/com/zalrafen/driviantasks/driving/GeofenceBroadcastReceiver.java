/*
 * Forwards each received intent to GeofenceTransitionsJobIntentService.enqueueWork, leaving all
 * geofence handling to that service.
 */
package com.zalrafen.driviantasks.driving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
