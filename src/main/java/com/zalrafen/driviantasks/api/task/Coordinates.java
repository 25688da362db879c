/*
 * Immutable latitude/longitude pair, serialised under the names locationLatitude and
 * locationLongitude. The constructor takes latitude first, then longitude.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

public class Coordinates {

    @Expose
    private final double locationLatitude;

    @Expose
    private final double locationLongitude;

    public Coordinates(double lat, double lon) {
        this.locationLatitude = lat;
        this.locationLongitude = lon;
    }

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public double getLocationLongitude() {
        return locationLongitude;
    }
}
