/*
 * Public entry point that wraps a DrivianCore created with the caller's key and context package
 * name. Its constructor installs an adapter observer. The adapter turns each engine callback into
 * a Runnable posted to the context's main looper, converting Event values to DrivianSDKEvent on
 * the way, so app observers run on the main thread. Sensor and trip methods forward straight to
 * the engine on the caller's thread. The static block loads the native library before any native
 * factory call can run.
 */
package com.zalrafen.driviancore;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

public class DrivianSDK {

    static {
        // Runs once, when the class is initialized, so the library is linked before the
        // constructor calls the native factory. If loading fails, an Error is thrown, and the
        // constructor's catch of Exception does not intercept it.
        System.loadLibrary("driviancore_jni");
    }

    private DrivianCore drivianCore;
    private DrivianSDKObserver drivianSDKObserver;
    private Context context;

    public DrivianSDK(final DrivianSDKObserver drivianSDKObserver, Context context, String key) {
        try {
            // Anonymous adapter that the engine calls back into. Every method copies its arguments
            // into a Runnable and hands it to the main thread.
            this.drivianCore = DrivianCore.createWithObserver(new DrivianCoreObserver() {
                @Override
                public void handleSafetyValue(final double instantSafety, final double tripSafety) {
                    // A new Handler on the main looper is built on each callback. post() queues
                    // the Runnable, so the app observer runs later on the main thread rather than
                    // on the thread the engine called from.
                    Handler mainHandler = new Handler(DrivianSDK.this.context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            drivianSDKObserver.handleSafetyValue(instantSafety, tripSafety);
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void handleEconomyValue(final double instantEconomy, final double tripEconomy) {
                    Handler mainHandler = new Handler(DrivianSDK.this.context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            drivianSDKObserver.handleEconomyValue(instantEconomy, tripEconomy);
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void handleEvent(final Event event, final double x, final double y, final double z) {
                    Handler mainHandler = new Handler(DrivianSDK.this.context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The Event-to-DrivianSDKEvent conversion happens inside the Runnable,
                            // on the main thread.
                            drivianSDKObserver.handleEvent(getDrivianSDKEvent(event), x, y, z);
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void handleSample(final double instantSafety, final double instantEconomy, final double tripSafety, final double tripEconomy, final Event event, final double eventRating, final double x, final double y, final double z, final int idleSeconds) {
                    Handler mainHandler = new Handler(DrivianSDK.this.context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // All ten values keep their order. Only the event is translated, to
                            // the matching DrivianSDKEvent.
                            drivianSDKObserver.handleSample(instantSafety, instantEconomy, tripSafety, tripEconomy, getDrivianSDKEvent(event), eventRating, x, y, z, idleSeconds);
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void handleStartTrip() {
                    Handler mainHandler = new Handler(DrivianSDK.this.context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            drivianSDKObserver.handleStartTrip();
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void handleStopTrip(final boolean valid) {
                    Handler mainHandler = new Handler(DrivianSDK.this.context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            drivianSDKObserver.handleStopTrip(valid);
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }, context.getPackageName(), key);
        }
        catch (Exception e) {
            // Any Exception from creation, whatever its cause, becomes this
            // IllegalArgumentException. The original exception is not attached as its cause.
            throw new IllegalArgumentException("Invalid key");
        }
        this.drivianSDKObserver = drivianSDKObserver;
        this.context = context;
    }

    public void stop() {
    }

    /**
     * Maps each Event to the DrivianSDKEvent of the same name. The default branch sends any other
     * constant to NONE. A null event makes the enum switch throw NullPointerException.
     */
    private DrivianSDKEvent getDrivianSDKEvent(Event event) {
        switch(event) {
            case NONE: return DrivianSDKEvent.NONE;
            case BRAKE: return DrivianSDKEvent.BRAKE;
            case ACCEL: return DrivianSDKEvent.ACCEL;
            case TURN: return DrivianSDKEvent.TURN;
            default:
                return DrivianSDKEvent.NONE;
        }
    }


    /**
     * This and the following prepare methods call the engine directly on the caller's thread, with
     * no posting.
     */
    public void prepareGPSData(Location location) {
        drivianCore.prepareGPSData(location);
    }

    public void prepareGravityData(double x, double y, double z) {
        drivianCore.prepareGravityData(x, y, z);
    }

    public void prepareMagneticFieldData(double x, double y, double z) {
        drivianCore.prepareMagneticFieldData(x, y, z);
    }

    public void prepareRotationVectorData(double x, double y, double z) {
        drivianCore.prepareRotationVectorData(x, y, z);
    }

    public void prepareAccelerometerData(double x, double y, double z) {
        drivianCore.prepareAccelerometerData(x, y, z);
    }

    public void prepareLinearAccelerometerData(double x, double y, double z) {
        drivianCore.prepareLinearAccelerometerData(x, y, z);
    }

    public void prepareOrientationData(double x, double y, double z) {
        drivianCore.prepareOrientationData(x, y, z);
    }

    public void start() {
        // The fixed platform string "ANDROID" is the only value this wrapper ever passes to the
        // engine's start.
        drivianCore.start("ANDROID");
    }

    public void stopCurrentTrip() {
        drivianCore.stopCurrentTrip();
    }

    public void startTrip() {
        // Uses fixed arguments: lat 1.0, lng 1.0, playbackRate 1, and minSpeed 0, which is widened
        // to 0.0.
        drivianCore.startTrip(1.0, 1.0, 1, 0);
    }

    /**
     * Passes the caller's values to the engine unchanged.
     */
    public void startTrip(double lat, double lng, int playbackRate, double minSpeed) {
        drivianCore.startTrip(lat, lng, playbackRate, minSpeed);
    }
}
