/*
 * Public event kinds that DrivianSDK maps one-to-one from Event.
 */
package com.zalrafen.driviancore;

public enum DrivianSDKEvent {
    NONE, BRAKE, ACCEL, TURN
}
