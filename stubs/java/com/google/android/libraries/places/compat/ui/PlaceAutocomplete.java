// Stand-in for places-compat's PlaceAutocomplete (com.google.android.libraries.places.compat.ui),
// which no registry here serves: instead of searching Google's places it opens PlaceEntryActivity,
// where the user types the place, and reads the typed place back from the result Intent.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocomplete {
    /** Full-screen entry (the only mode of this stand-in). */
    public static final int MODE_FULLSCREEN = 1;
    /** Result code for a failed search; PlaceEntryActivity only returns RESULT_OK or RESULT_CANCELED. */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    static final String EXTRA_COUNTRY = "places.country";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_PHONE = "places.phone";
    static final String EXTRA_LAT = "places.lat";
    static final String EXTRA_LNG = "places.lng";

    private PlaceAutocomplete() { }

    /** The place in a RESULT_OK intent, or null if it holds none. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_NAME)) return null;
        // Coordinates come from the typed fields, 0 when left empty, not from a place lookup as in
        // the library.
        return new Place(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS),
                intent.getStringExtra(EXTRA_PHONE),
                new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0)));
    }

    /** SUCCESS when the intent holds a place, else ERROR; the message is never null. */
    public static Status getStatus(Context context, Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_NAME)) return new Status(CommonStatusCodes.SUCCESS, "Place entered");
        return new Status(CommonStatusCodes.ERROR, "No place entered");
    }

    public static class IntentBuilder {
        private AutocompleteFilter filter;

        /** The mode is accepted and ignored: the entry screen is always full-screen. */
        public IntentBuilder(int mode) { }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        /** Never throws here; the exceptions are declared because callers catch them. */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(activity, PlaceEntryActivity.class);
            if (filter != null && filter.getCountry() != null) intent.putExtra(EXTRA_COUNTRY, filter.getCountry());
            return intent;
        }
    }
}
