/*
 * Runs TripService as the on-job switch starts it and feeds it what Play services would deliver.
 * Locations go through its private locationCallback field, activity results through the service
 * PendingIntent it registered, and geofence transitions through the broadcast PendingIntent.
 * goOnJob opens the main screen, flips the switch, checks that the started intent targets
 * TripService, builds the service from that same intent and keeps the activity in main for app()
 * and later switches. The engine rejects the configured key, so the service runs with no sensor
 * listener and stores no trip data. Results are read from server collections, log tags, broadcasts
 * and pending jobs.
 */
package com.zalrafen.driviantasks.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.zalrafen.driviancore.DrivianSDK;
import com.zalrafen.driviancore.DrivianSDKEvent;
import com.zalrafen.driviancore.DrivianSDKObserver;
import com.zalrafen.driviantasks.DrivingConstants;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * TripService as the dashboard's on-job switch starts it, on the stand-in server and the engine's
 * stand-in, with locations, activity results and geofence events delivered as Play services would.
 */
@RunWith(RobolectricTestRunner.class)
public class TripServiceTest extends StandInTestBase {

    private MainActivity main;

    @Test
    public void theEngineRefusesTheKey() {
        // Building the engine with the configured key throws IllegalArgumentException("Invalid
        // key"). The observer's callbacks are left empty because none of them is reached.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new DrivianSDK(new DrivianSDKObserver() {
                    @Override public void handleSafetyValue(double score, double averageScore) { }
                    @Override public void handleEconomyValue(double score, double averageScore) { }
                    @Override public void handleEvent(DrivianSDKEvent event, double x, double y, double z) { }
                    @Override public void handleSample(double a, double b, double c, double d, DrivianSDKEvent e, double f, double x, double y, double z, int idle) { }
                    @Override public void handleStartTrip() { }
                    @Override public void handleStopTrip(boolean isValidTrip) { }
                }, context, DrivingConstants.DRIVIAN_SDK_KEY));
        assertEquals("Invalid key", refused.getMessage());
    }

    @Test
    public void onJobPositionsAreUploadedWithoutScoresUntilOffJob() {
        ServiceController<TripService> controller = goOnJob();
        TripService service = controller.get();
        // The service logs the same refusal under "TripService" and registers no sensor listener.
        assertTrue(ShadowLog.getLogsForTag("TripService").stream().anyMatch(log -> log.msg.contains("Invalid key")));
        assertFalse(shadowOf((SensorManager) context.getSystemService(SensorManager.class)).hasListener(service));

        Location location = new Location("fused");
        location.setLatitude(38.7223);
        location.setLongitude(-9.1393);
        location.setTime(System.currentTimeMillis());
        // The private callback is read by reflection and called directly, as the fused provider
        // would call it.
        LocationCallback callback = ReflectionHelpers.getField(service, "locationCallback");
        callback.onLocationResult(LocationResult.create(List.of(location)));

        waitFor(() -> !server.collection("positionhistory").isEmpty());
        Map<String, Object> position = server.collection("positionhistory").get(0);
        // Latitude is compared within 1e-6. The position belongs to user 1 and vehicle 1,
        // is_on_trip stays false, and no trip data is stored, because the engine never started.
        assertEquals(38.7223, ((Number) position.get("latitude")).doubleValue(), 1e-6);
        assertEquals(1, ((Number) position.get("user")).intValue());
        assertEquals(1, ((Number) position.get("vehicle")).intValue());
        assertEquals(false, position.get("is_on_trip"));
        assertEquals(0, PublicTripDataModel.count(PublicTripDataModel.class));

        switchJobMode(main);
        assertEquals(TripService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        // Destroying the controller runs onDestroy after the stop was requested.
        controller.destroy();
    }

    @Test
    public void aPositionIsSentWithItsTimeInAsciiDigitsOnADeviceWhoseLocaleHasOtherDigits() {
        TripService service = goOnJob().get();
        // Egyptian Arabic uses non-ASCII digits by default. Java's \d matches only ASCII 0-9, so
        // the pattern below rejects a timestamp written in that locale's digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        Location location = new Location("fused");
        location.setTime(System.currentTimeMillis());
        ((LocationCallback) ReflectionHelpers.getField(service, "locationCallback")).onLocationResult(LocationResult.create(List.of(location)));

        waitFor(() -> !server.collection("positionhistory").isEmpty());
        String time = (String) server.collection("positionhistory").get(0).get("timestamp");
        assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void activityResultsForTheServiceBecomeNewActivityBroadcasts() throws Exception {
        goOnJob();
        // FLAG_NO_CREATE returns the PendingIntent the service registered for
        // ActivityRecognizedService, or null if it registered none, in which case send fails.
        PendingIntent updates = PendingIntent.getService(context, 0, new Intent(context, ActivityRecognizedService.class), PendingIntent.FLAG_NO_CREATE);
        // The result travels under the extra name Play services uses: IN_VEHICLE with confidence
        // 80.
        updates.send(context, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), System.currentTimeMillis(), SystemClock.elapsedRealtime())));

        // Robolectric records the start instead of running it, so the service is built from that
        // intent and started by hand.
        Intent started = app().getNextStartedService();
        assertEquals(ActivityRecognizedService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ActivityRecognizedService.class, started).create().startCommand(0, 1);
        // The service sends from its own thread: a copy of the list is read.
        waitFor(() -> new ArrayList<>(app().getBroadcastIntents()).stream().anyMatch(intent ->
                "com.zalrafen.drivianproandroid.NEW_ACTIVITY".equals(intent.getAction()) && intent.getIntExtra("activity", -1) == 0));
    }

    @Test
    public void theDaysTaskLocationsAreFencedAndATransitionReachesTheJobService() throws Exception {
        goOnJob();
        // The plan page is loaded and then refreshed so the service fences the day's tasks. The
        // expected count is today's remaining tasks that have a location.
        main.changePagerTab(1);
        RecyclerView plan = main.findViewById(R.id.recyclerView);
        waitFor(() -> plan.getAdapter() != null && plan.getAdapter().getItemCount() > 0);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        List<Task> tasks = Task.getTodayRemainingTasks(context);
        tasks.removeIf(task -> task.getLocation() == null);
        assertTrue(ShadowLog.getLogsForTag("TripService").stream().anyMatch(log -> log.msg.equals("Geofences: " + tasks.size())));

        // A Geofence for the first fenced task is parcelled and marshalled to bytes, the form the
        // transition intent carries in its geofence list.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(String.valueOf(tasks.get(0).getServerId()))
                .setCircularRegion(tasks.get(0).getLocation().getLocationLatitude(), tasks.get(0).getLocation().getLocationLongitude(), 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> triggering = new ArrayList<>(List.of(parcel.marshall()));
        // Reuses the broadcast PendingIntent registered for GeofenceBroadcastReceiver, so the
        // transition reaches the receiver the app set up.
        PendingIntent fences = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE);
        fences.send(context, 0, new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver must enqueue GeofenceTransitionsJobIntentService, checked as the first
        // pending job.
        assertEquals(GeofenceTransitionsJobIntentService.class.getName(),
                context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        // The intent the receiver got is taken from the recorded broadcasts and passed straight to
        // onHandleWork, which must log "Enter: " with the task's server id.
        Intent delivered = app().getBroadcastIntents().stream().filter(intent -> intent.getComponent() != null
                && GeofenceBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName())).findFirst().get();
        Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get().onHandleWork(delivered);
        assertTrue(ShadowLog.getLogsForTag("GeofenceTransitions").stream().anyMatch(log -> log.msg.equals("Enter: " + tasks.get(0).getServerId())));
    }

    /** Opens the main screen, goes on job with the switch and runs the service it starts. */
    private ServiceController<TripService> goOnJob() {
        main = openMain("ana.silva@example.com", "ana-pass-1");
        switchJobMode(main);
        Intent started = app().getNextStartedService();
        assertEquals(TripService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 stand for a first ordinary start.
        return Robolectric.buildService(TripService.class, started).create().startCommand(0, 1);
    }

    private ShadowApplication app() {
        // The application shadow records started and stopped services and sent broadcasts for the
        // checks above.
        return shadowOf(main.getApplication());
    }
}
