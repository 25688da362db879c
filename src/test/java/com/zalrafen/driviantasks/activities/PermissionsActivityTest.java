package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.zalrafen.driviantasks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void theGateOpensMainOnlyWithLocationPermissionAndGps() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS starts disabled, so the first two builds run without it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // With neither permission nor GPS, nothing is started and both buttons stay enabled for
        // the user to act.
        PermissionsActivity blocked = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertNull(shadowOf(blocked).getNextStartedActivity());
        assertTrue(blocked.findViewById(R.id.locationBtn).isEnabled());
        assertTrue(blocked.findViewById(R.id.gpsBtn).isEnabled());

        // Grants fine and background location together; the gate stays shut while GPS is still
        // off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionsActivity noGps = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertNull(shadowOf(noGps).getNextStartedActivity());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A new activity is built for each state because the check is observed through what setup
        // starts.
        PermissionsActivity open = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
    }
}
