/*
 * Declares the Java face of a native driving-analysis engine. The native factory builds an engine
 * that reports results through a DrivianCoreObserver. Callers then feed it GPS, motion and axis
 * sensor readings through the prepare methods, and control it with start, stop, startTrip and
 * stopCurrentTrip. CppProxy is the concrete form: it holds one native handle and passes that
 * handle as the first argument of every native call. Its destroyed flag makes sure the native
 * object is released at most once.
 */
package com.zalrafen.driviancore;

import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract so that callers depend only on these operations, while the work happens behind the
 * native handle held by CppProxy.
 */
public abstract class DrivianCore {

    /**
     * Implemented in native code; the observer passed here is the only channel through which
     * results come back. The package name and secret are passed through unchanged, and any
     * exception the native side throws reaches the caller.
     */
    public static native DrivianCore createWithObserver(DrivianCoreObserver drivianCoreObserver, String packageName, String secret);
    public abstract void prepareGPSData(Location location);
    public abstract void prepareMotionData(Location location);
    public abstract void prepareMotionDataForSimulator(MotionSdk motionSdk);
    /**
     * Each of these three-axis methods passes its x, y and z values to native code unchanged; no
     * units or ranges are checked on the Java side.
     */
    public abstract void prepareGravityData(double x, double y, double z);
    public abstract void prepareMagneticFieldData(double x, double y, double z);
    public abstract void prepareRotationVectorData(double x, double y, double z);
    public abstract void prepareAccelerometerData(double x, double y, double z);
    public abstract void prepareLinearAccelerometerData(double x, double y, double z);
    public abstract void prepareOrientationData(double x, double y, double z);
    public abstract void prepareHeadingData(double magneticHeading);
    public abstract void simulatorCalcSample();
    /**
     * DrivianSDK passes the literal "ANDROID" here; the string goes to native code as given.
     */
    public abstract void start(String simulatedPlatform);
    public abstract void stop();
    public abstract void startTrip(double lat, double lng, int playbackRate, double minSpeed);
    public abstract void stopCurrentTrip();

    /**
     * The constructor is private and no Java code here calls it, so instances can only come from
     * native code.
     */
    private static final class CppProxy extends DrivianCore
    {
        /**
         * Opaque native handle, fixed for the life of the proxy and sent with every native call so
         * the native side can find its object.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is rejected up front, so every proxy that exists holds a non-zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the old value atomically. If an explicit call and the finalizer
            // race, only the first one sees false, so nativeDestroy runs once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback release when the garbage collector reclaims a proxy whose destroy was never
         * called. Because of the flag, an earlier explicit destroy makes this a no-op.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        public void prepareGPSData(Location location)
        {
            // Every public override follows this shape: forward the arguments unchanged, with this
            // proxy's handle in front.
            native_prepareGPSData(this.nativeRef, location);
        }
        /**
         * Each native_ method takes the handle as a separate first parameter instead of reading
         * the field from native code.
         */
        private native void native_prepareGPSData(long _nativeRef, Location location);

        @Override
        public void prepareMotionData(Location location) {
            native_prepareMotionData(this.nativeRef, location);
        }
        private native void native_prepareMotionData(long _nativeRef, Location location);

        @Override
        public void prepareMotionDataForSimulator(MotionSdk motionSdk) {
            native_prepareMotionDataForSimulator(this.nativeRef, motionSdk);
        }
        private native void native_prepareMotionDataForSimulator(long _nativeRef, MotionSdk motionSdk);

        @Override
        public void prepareGravityData(double x, double y, double z) {
            native_prepareGravityData(this.nativeRef, x, y, z);
        }
        private native void native_prepareGravityData(long _nativeRef, double x, double y, double z);

        @Override
        public void prepareMagneticFieldData(double x, double y, double z) {
            native_prepareMagneticFieldData(this.nativeRef, x, y, z);
        }
        private native void native_prepareMagneticFieldData(long _nativeRef, double x, double y, double z);

        @Override
        public void prepareRotationVectorData(double x, double y, double z) {
            native_prepareRotationVectorData(this.nativeRef, x, y, z);
        }
        private native void native_prepareRotationVectorData(long _nativeRef, double x, double y, double z);

        @Override
        public void prepareAccelerometerData(double x, double y, double z) {
            native_prepareAccelerometerData(this.nativeRef, x, y, z);
        }
        private native void native_prepareAccelerometerData(long _nativeRef, double x, double y, double z);

        @Override
        public void prepareLinearAccelerometerData(double x, double y, double z)
        {
            native_prepareLinearAccelerometerData(this.nativeRef, x, y, z);
        }
        private native void native_prepareLinearAccelerometerData(long _nativeRef, double x, double y, double z);

        @Override
        public void prepareOrientationData(double x, double y, double z) {
            native_prepareOrientationData(this.nativeRef, x, y, z);
        }
        private native void native_prepareOrientationData(long _nativeRef, double x, double y, double z);

        @Override
        public void prepareHeadingData(double magneticHeading) {
            native_prepareHeadingData(this.nativeRef, magneticHeading);
        }
        private native void native_prepareHeadingData(long _nativeRef, double magneticHeading);

        @Override
        public void simulatorCalcSample() {
            // Passes only the handle; no sample data goes with this call.
            native_simulatorCalcSample(this.nativeRef);
        }
        private native void native_simulatorCalcSample(long _nativeRef);

        @Override
        public void start(String simulatedPlatform) {
            native_start(this.nativeRef, simulatedPlatform);
        }
        private native void native_start(long _nativeRef, String simulatedPlatform);

        @Override
        public void stop() {
            native_stop(this.nativeRef);
        }
        private native void native_stop(long _nativeRef);

        @Override
        public void startTrip(double lat, double lng, int playbackRate, double minSpeed) {
            // The values go through in the same order and types as given, with no defaulting or
            // validation in Java.
            native_startTrip(this.nativeRef, lat, lng, playbackRate, minSpeed);
        }
        private native void native_startTrip(long _nativeRef, double lat, double lng, int playbackRate, double minSpeed);

        @Override
        public void stopCurrentTrip() {
            native_stopCurrentTrip(this.nativeRef);
        }
        private native void native_stopCurrentTrip(long _nativeRef);
    }
}
