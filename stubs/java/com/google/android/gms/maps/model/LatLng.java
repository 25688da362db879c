// Stand-in for play-services-maps' LatLng (com.google.android.gms.maps.model), which no registry
// here serves (the served play-services-location 21.0.1 does not contain it): a latitude and a
// longitude in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given; the library clamps latitude to -90..90 and wraps longitude into
        // -180..180.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
