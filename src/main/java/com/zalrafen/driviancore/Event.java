/*
 * Event kinds the engine reports through DrivianCoreObserver; DrivianSDK converts each one to the
 * DrivianSDKEvent of the same name.
 */
package com.zalrafen.driviancore;

public enum Event {
    NONE, BRAKE, ACCEL, TURN
}
