/*
 * Stores the on-job flag and the selected vehicle in the "DrivianProPrefs" shared preferences.
 * setOnJobMode writes with commit, which blocks until the write finishes, so a following read sees
 * the new value; it then logs a working or not_working analytics event. Broadcasting the change is
 * a separate call, and the caller decides when to make it. The vehicle is stored as a string, and
 * getVehicleId parses it as a number.
 */
package com.zalrafen.driviantasks.driving;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalrafen.driviantasks.events.AnalyticsEvents;

public class DrivingUtils {
  public static boolean getOnJobMode(Context context) {
    SharedPreferences pref = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
    // Defaults to off the job when no value has been saved.
    return pref.getBoolean("onJob", false);
  }

  public static void broadcastOnJobMode(Context context, boolean onJob) {
    Intent intent = new Intent();
    intent.setAction("com.zalrafen.drivianproandroid.SWITCHED_ONJOB_MODE");
    intent.putExtra("onJob", onJob);
    context.sendBroadcast(intent);
  }

  public static void setOnJobMode(Context context, boolean onJob) {
    SharedPreferences.Editor pref = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).edit();
    pref.putBoolean("onJob", onJob);
    pref.commit();
    if (onJob)
      AnalyticsEvents.getInstance(context).logEvent("working", null);
    else
      AnalyticsEvents.getInstance(context).logEvent("not_working", null);
  }
  public static void setVehicle(Context context, String vehicle) {
    SharedPreferences.Editor sharedPreferences= context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).edit();
    sharedPreferences.putString("vehicle", vehicle);
    // apply writes asynchronously, unlike the commit used for the on-job flag.
    sharedPreferences.apply();
  }

  public static void setLastSelectedVehicle(Context context, String vehicle) {
    SharedPreferences.Editor sharedPreferences= context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).edit();
    // Writes a separate key that no method here reads.
    sharedPreferences.putString("lastSelectedVehicle", vehicle);
    sharedPreferences.apply();
  }

  public static String getVehicle(Context context){
    SharedPreferences sharedPreferences= context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
    Log.e("Vehicle: ", sharedPreferences.getString("vehicle", null) != null ? "YES VEHICLE" : "NO VEHICLE"
    );
    return sharedPreferences.getString("vehicle", null);
  }

  /**
   * Returns -1 when the key is absent or empty. A stored value that is not numeric makes
   * Long.parseLong throw NumberFormatException.
   */
  public static long getVehicleId(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
    String str_id = sharedPreferences.getString("vehicle", "");
    if(str_id.equals(""))
      return -1;
    else
      return Long.parseLong(str_id);
  }
}
