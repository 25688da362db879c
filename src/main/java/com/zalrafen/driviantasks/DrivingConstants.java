/*
 * Holds the SDK key as a shared constant.
 */
package com.zalrafen.driviantasks;

public class DrivingConstants {

    public static final String DRIVIAN_SDK_KEY = "YOUR_DRIVIAN_SDK_KEY";
}
