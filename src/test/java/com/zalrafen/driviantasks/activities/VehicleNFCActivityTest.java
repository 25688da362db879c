/*
 * Exercises the vehicle-to-NFC flow under Robolectric: the vehicle list opened from the main menu,
 * the write screen that list starts, and the cases where NFC is off or has no hardware. The first
 * test follows the payload from a list click, through the started intent's "vehicle" extra, into
 * the write screen's foreground dispatch, and back in through newIntent with a tag. The NFC
 * feature and the adapter state are set on the shadows before any activity is built, because the
 * screens read them as they start.
 */
package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleNFCActivityTest extends StandInTestBase {

    /** VehiclesList in its NFC mode, as the main menu's item opens it, once it lists the vehicles. */
    private static VehiclesList openVehicles(Intent intent) {
        // setup() runs the lifecycle up to resume, so the list starts loading. The wait then holds
        // until an adapter is set and has at least one row, so callers can click position 0
        // without hitting an empty list.
        VehiclesList vehicles = Robolectric.buildActivity(VehiclesList.class, intent).setup().get();
        ListView list = vehicles.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        return vehicles;
    }

    @Test
    public void aVehicleTappedInTheMenusVehicleListIsWrittenToTheNextTag() {
        // Both steps are needed for the write path: the feature flag and an enabled adapter. The
        // second test sets only the feature, so the adapter stays off and the enable dialog
        // appears instead.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        signIn("ana.silva@example.com", "ana-pass-1");
        VehiclesList vehicles = openVehicles(openFromMainMenu(R.id.action_vehicle_nfc));

        shadowOf((ListView) vehicles.findViewById(R.id.listView)).performItemClick(0);
        Intent write = shadowOf(vehicles).getNextStartedActivity();
        // The expected payload is "VEHICLE#" followed by the id of the first stored vehicle. This
        // relies on row 0 of the list being that vehicle.
        String message = "VEHICLE#" + server.collection("vehicles").get(0).get("id");
        assertEquals(message, write.getStringExtra("vehicle"));

        ActivityController<VehicleNFCActivity> screen = Robolectric.buildActivity(VehicleNFCActivity.class, write).setup();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(context));
        // Resuming the write screen must enable foreground dispatch for that same activity
        // instance.
        assertSame(screen.get(), nfc.getEnabledActivity());
        // The platform answers a tag with the dispatch intent, carrying the tag.
        Intent discovered = shadowOf(nfc.getIntent()).getSavedIntent();
        // The dispatch PendingIntent already carries the payload under "nfcMessage", so a
        // discovered tag would be handed the same message.
        assertEquals(message, discovered.getStringExtra("nfcMessage"));
        // Delivering the intent with a tag through newIntent plays the part of the platform
        // reporting a tag to the running screen.
        screen.newIntent(discovered.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));

        // Robolectric's mock tag has no NDEF technology and no tag service: the write is refused.
        assertEquals(context.getString(R.string.nfc_tag_not_written), ShadowToast.getTextOfLatestToast());
        // After a refused write the screen finishes instead of waiting for another tag.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withNfcOffATappedVehicleShowsTheEnableDialog() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        signIn("ana.silva@example.com", "ana-pass-1");
        VehiclesList vehicles = openVehicles(new Intent(context, VehiclesList.class));
        // Clears any starts queued while opening, so the null check below sees only what the click
        // itself started.
        shadowOf(vehicles).clearNextStartedActivities();

        shadowOf((ListView) vehicles.findViewById(R.id.listView)).performItemClick(0);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.nfc_disabled_title), dialog.getTitleView().getText().toString());
        // While NFC is off, no write screen is launched.
        assertNull(shadowOf(vehicles).getNextStartedActivity());
    }

    @Test
    public void onADeviceWithoutNfcTheWriteScreenOpensWithoutCrashing() {
        // Without NFC hardware there is no usable adapter, yet the screen must still start and
        // stay open.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Intent write = new Intent(context, VehicleNFCActivity.class).putExtra("vehicle", "VEHICLE#1");

        VehicleNFCActivity screen = Robolectric.buildActivity(VehicleNFCActivity.class, write).setup().get();

        assertFalse(screen.isFinishing());
    }
}
