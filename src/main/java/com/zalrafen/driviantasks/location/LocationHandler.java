package com.zalrafen.driviantasks.location;

import android.location.Location;

/**
 * Interface that must be implemented by everyone who needs to receive updated locations
 */
public interface LocationHandler {
    /**
     * Receives a new location; the flag's meaning is up to each implementer.
     */
    void handleNewLocation(Location location, boolean recentOnly);

    void onProviderDisabled(String provider);

    void onProviderEnabled(String provider);
}
