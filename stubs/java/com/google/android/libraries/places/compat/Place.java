// Stand-in for places-compat's Place (com.google.android.libraries.places.compat), which no
// registry here serves: the name, address, phone number and position of a place the user entered.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final CharSequence name;
    private final CharSequence address;
    private final CharSequence phoneNumber;
    private final LatLng latLng;

    public Place(CharSequence name, CharSequence address, CharSequence phoneNumber, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.latLng = latLng;
    }

    public CharSequence getName() { return name; }
    public CharSequence getAddress() { return address; }
    public CharSequence getPhoneNumber() { return phoneNumber; }
    public LatLng getLatLng() { return latLng; }
}
