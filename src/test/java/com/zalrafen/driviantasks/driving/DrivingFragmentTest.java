/*
 * Tests the driving screen as the main screen's menu opens it over the pages, driven by the
 * broadcasts it listens for: new user values, samples and the not-driving signal. Off job it shows
 * the stored economy and safety scores, which are checked against the seeded user record. On job,
 * after switchJobMode, it shows live sample values and an economy line of recent samples. Each
 * test stores its activity in main so the helpers can click menu items and find views.
 */
package com.zalrafen.driviantasks.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.orm.SugarRecord;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * The driving screen (DrivingFragment) as the main screen's menu shows it over the pages, with the
 * broadcasts of the dashboard, TripService and Utils.getUser.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingFragmentTest extends StandInTestBase {

    /**
     * Each test sets this first, before calling openDrivingScreen or economyLine.
     */
    private MainActivity main;

    @Test
    public void offJobItShowsTheStoredScoresAndNewUserValues() {
        main = openMain("ana.silva@example.com", "ana-pass-1");
        openDrivingScreen();

        assertEquals(View.VISIBLE, main.findViewById(R.id.noDrivingInfo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drivingInfo).getVisibility());
        assertEquals(seeded("economy") + "%", text(main, R.id.economyKnobValue));
        assertEquals(seeded("safety") + "%", text(main, R.id.safetyKnobValue));

        // Utils.getUser stores the user as the server now has it, then sends NEW_USER_VALUES.
        SugarRecord.executeQuery("UPDATE USER SET SAFETY = ?", "91");
        main.sendBroadcast(new Intent("com.zalrafen.drivianproandroid.NEW_USER_VALUES"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("91%", text(main, R.id.safetyKnobValue));
    }

    @Test
    public void onJobTheKnobsAndTheLineFollowTheSamples() {
        main = openMain("ana.silva@example.com", "ana-pass-1");
        openDrivingScreen();
        switchJobMode(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.drivingInfo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.noDrivingInfo).getVisibility());

        for (int i = 1; i <= 21; i++) {
            // Each sample carries economy 64 and safety 91, which the knobs show. Its third value,
            // the loop index 1 to 21, is what the economy line plots, so the remaining points show
            // which samples were kept.
            main.sendBroadcast(new Intent("com.zalrafen.drivianproandroid.NEW_SAMPLE").putExtra("sample", new double[]{64, 91, i, 50}));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("64%", text(main, R.id.economyKnobValue));
        assertEquals("91%", text(main, R.id.safetyKnobValue));
        // The line keeps the latest 20 samples: the first one has left it.
        assertEquals(IntStream.rangeClosed(2, 21).mapToObj(i -> (float) i).toList(), economyLine());

        main.sendBroadcast(new Intent("com.zalrafen.drivianproandroid.IS_NOT_DRIVING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.drivingInfo).getVisibility());
        // Stopping driving keeps the on-job view and its full line of 20 points.
        assertEquals(20, economyLine().size());

        // Going off job again restores the no-driving view and the seeded score.
        switchJobMode(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDrivingInfo).getVisibility());
        assertEquals(seeded("economy") + "%", text(main, R.id.economyKnobValue));
    }

    @Test
    public void openedAgainAfterBackItKeepsOneReceiver() {
        main = openMain("ana.silva@example.com", "ana-pass-1");
        openDrivingScreen();
        // Back removes the driving screen before it is opened again, so the count below checks
        // that reopening leaves exactly one DrivingReceiver.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openDrivingScreen();

        assertEquals(1, shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getSimpleName().equals("DrivingReceiver")).count());
    }

    @Test
    public void withoutTheVehiclesPermissionItAsksForIt() {
        main = openMain("bruno.costa@example.com", "bruno-pass-2");
        // The latest dialog is kept from before opening, so assertNotSame proves the permissions
        // dialog is a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        openDrivingScreen();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.permissions_title), dialog.getTitleView().getText().toString());
    }

    private void openDrivingScreen() {
        shadowOf(main).clickMenuItem(R.id.action_driving);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The seeded value of the signed-in user's field. */
    private int seeded(String field) {
        Map<String, Object> user = server.collection("users").stream()
                .filter(u -> "ana.silva@example.com".equals(u.get("email"))).findFirst().get();
        return ((Number) user.get(field)).intValue();
    }


    /** The economy line's values from left to right. */
    private List<Float> economyLine() {
        LineChart line = main.findViewById(R.id.economyLineChart);
        List<Entry> entries = line.getData().getDataSetByIndex(0).getYVals();
        // The smallest x index must be 0, so the line starts at the left edge even after old
        // points are dropped. Sorting by x index then gives the values in left-to-right order.
        assertEquals(0, entries.stream().mapToInt(Entry::getXIndex).min().getAsInt());
        return entries.stream().sorted(Comparator.comparingInt(Entry::getXIndex)).map(Entry::getVal).toList();
    }
}
