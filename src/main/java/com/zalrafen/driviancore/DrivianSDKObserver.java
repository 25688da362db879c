/*
 * Callback contract for app code. DrivianSDK calls each method on the main thread with the
 * engine's values, giving events as DrivianSDKEvent. Its static block also loads the native
 * library when this class initializes.
 */
package com.zalrafen.driviancore;

public abstract class DrivianSDKObserver {

    static {
        // Loading the same library again through the same class loader has no effect, so it does
        // not matter whether this class or DrivianSDK initializes first.
        System.loadLibrary("driviancore_jni");
    }

    public abstract void handleSafetyValue(double score, double averageScore);
    public abstract void handleEconomyValue(double score, double averageScore);

    public abstract void handleEvent(DrivianSDKEvent event, double x, double y, double z);
    public abstract void handleSample(double instantSafety, double instantEconomy, double trip_safety, double trip_economy, DrivianSDKEvent event, double eventRating, double x, double y, double z, int idle_seconds);

    public abstract void handleStartTrip();
    public abstract void handleStopTrip(boolean isValidTrip);
}
