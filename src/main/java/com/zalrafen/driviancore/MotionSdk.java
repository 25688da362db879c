/*
 * Immutable holder for one motion reading: roll, pitch and yaw, three-axis rotation rate, gravity,
 * user acceleration and magnetic field, plus a magnetic field accuracy value.
 * DrivianCore.prepareMotionDataForSimulator takes one as its argument, and the values are set only
 * through the sixteen-argument constructor. Getters return the stored values unchanged.
 */
package com.zalrafen.driviancore;

public final class MotionSdk {
    /**
     * The fields are final with package-private access, so after construction they can only be
     * read, either directly within the package or through the getters.
     */
    final double mRoll;
    final double mPitch;
    final double mYaw;
    final double mRotationRateX;
    final double mRotationRateY;
    final double mRotationRateZ;
    final double mGravityX;
    final double mGravityY;
    final double mGravityZ;
    final double mUserAccelerationX;
    final double mUserAccelerationY;
    final double mUserAccelerationZ;
    final double mMagneticFieldX;
    final double mMagneticFieldY;
    final double mMagneticFieldZ;
    /**
     * Accuracy is stored as a double like the other fields, with no range check.
     */
    final double mMagneticFieldAccuracy;

    /**
     * All sixteen parameters are doubles matched by position, so swapping two arguments still
     * compiles and silently stores the values in the wrong fields.
     */
    public MotionSdk(double mRoll, double mPitch, double mYaw, double mRotationRateX, double mRotationRateY,
            double mRotationRateZ, double mGravityX, double mGravityY, double mGravityZ, double mUserAccelerationX,
            double mUserAccelerationY, double mUserAccelerationZ, double mMagneticFieldX, double mMagneticFieldY,
            double mMagneticFieldZ, double mMagneticFieldAccuracy) {
        this.mRoll = mRoll;
        this.mPitch = mPitch;
        this.mYaw = mYaw;
        this.mRotationRateX = mRotationRateX;
        this.mRotationRateY = mRotationRateY;
        this.mRotationRateZ = mRotationRateZ;
        this.mGravityX = mGravityX;
        this.mGravityY = mGravityY;
        this.mGravityZ = mGravityZ;
        this.mUserAccelerationX = mUserAccelerationX;
        this.mUserAccelerationY = mUserAccelerationY;
        this.mUserAccelerationZ = mUserAccelerationZ;
        this.mMagneticFieldX = mMagneticFieldX;
        this.mMagneticFieldY = mMagneticFieldY;
        this.mMagneticFieldZ = mMagneticFieldZ;
        this.mMagneticFieldAccuracy = mMagneticFieldAccuracy;
    }

    /**
     * Each getter returns its field as stored, with no conversion or copying.
     */
    public double getRoll() {
        return mRoll;
    }

    public double getPitch() {
        return mPitch;
    }

    public double getYaw() {
        return mYaw;
    }

    public double getRotationRateX() {
        return mRotationRateX;
    }

    public double getRotationRateY() {
        return mRotationRateY;
    }

    public double getRotationRateZ() {
        return mRotationRateZ;
    }

    public double getGravityX() {
        return mGravityX;
    }

    public double getGravityY() {
        return mGravityY;
    }

    public double getGravityZ() {
        return mGravityZ;
    }

    public double getUserAccelerationX() {
        return mUserAccelerationX;
    }

    public double getUserAccelerationY() {
        return mUserAccelerationY;
    }

    public double getUserAccelerationZ() {
        return mUserAccelerationZ;
    }

    public double getMagneticFieldX() {
        return mMagneticFieldX;
    }

    public double getMagneticFieldY() {
        return mMagneticFieldY;
    }

    public double getMagneticFieldZ() {
        return mMagneticFieldZ;
    }

    public double getMagneticFieldAccuracy() {
        return mMagneticFieldAccuracy;
    }
}
