/*
 * Callback contract through which the native engine reports results: safety and economy scores,
 * detected events with axis values, per-sample snapshots, and trip start and stop. DrivianSDK
 * implements it and re-posts each call to the main thread.
 */
package com.zalrafen.driviancore;

public abstract class DrivianCoreObserver {

    public abstract void handleSafetyValue(double score, double averageScore);
    public abstract void handleEconomyValue(double score, double averageScore);

    public abstract void handleEvent(Event event, double x, double y, double z);
    public abstract void handleSample(double instantSafety, double instantEconomy, double trip_safety, double trip_economy, Event event, double eventRating, double x, double y, double z, int idle_seconds);

    public abstract void handleStartTrip();
    public abstract void handleStopTrip(boolean isValidTrip);
}
