package com.zalrafen.driviantasks.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.location.Location;

import com.zalrafen.driviancore.DrivianSDK;
import com.zalrafen.driviancore.DrivianSDKEvent;
import com.zalrafen.driviancore.DrivianSDKObserver;
import com.zalrafen.driviantasks.DrivingConstants;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest extends StandInTestBase {

    @Test
    public void theEngineRefusesTheKey() {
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
    public void onJobPositionsAreRecordedAndUploadedWithoutScores() {
        signIn("ana.silva@example.com", "ana-pass-1");
        TripService service = Robolectric.buildService(TripService.class).create().startCommand(0, 1).get();

        Location location = new Location("gps");
        location.setLatitude(38.7223);
        location.setLongitude(-9.1393);
        location.setTime(System.currentTimeMillis());
        service.handleNewLocation(location, false);

        waitFor(() -> !server.collection("positionhistory").isEmpty());
        assertEquals(38.7223, ((Number) server.collection("positionhistory").get(0).get("latitude")).doubleValue(), 1e-6);
    }
}
