/*
 * Drives the dashboard page of the main screen against the seeded server collections. It covers
 * today's task counts, the current-task card, the on-job switch with its confirm dialog, and how
 * receivers and pending replies behave across recreation and close. Expected values are computed
 * from server.collection records rather than written in, so the tests follow the seed data.
 * Asynchronous loads are awaited with waitFor and main-looper idling before any assertion. The
 * job-switch tests share answerJobSwitch and read posted clock-outs in order from the "clock_out"
 * collection.
 */
package com.zalrafen.driviantasks.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.driving.DrivingUtils;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.tasks.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends StandInTestBase {

    /**
     * Seconds in a day (86400). Task timestamps are epoch seconds, so dividing one by DAY gives
     * its day number; for example, 172800 / 86400 is day 2.
     */
    private static final long DAY = 24 * 60 * 60;

    @Test
    public void todaysCountsComeFromTheUserMetricsAndEachOpensTheTasksPage() {
        MainActivity activity = openMain("ana.silva@example.com", "ana-pass-1");
        // The stand-in counts the user's tasks scheduled or ended today.
        long today = System.currentTimeMillis() / 1000 / DAY;
        int total = 0;
        int completed = 0;
        int offSchedule = 0;
        for (Map<String, Object> task : server.collection("tasks")) {
            Map<?, ?> user = (Map<?, ?>) task.get("user");
            // Keeps only tasks of user id 1 whose scheduled start or end date falls today. A
            // missing or non-numeric timestamp maps to -1 in day() and never matches.
            if (user == null || ((Number) user.get("id")).intValue() != 1
                    || (day(task.get("scheduled_start_datetime")) != today && day(task.get("end_date")) != today)) continue;
            total++;
            // Status 0 counts as completed. Among the rest, only an explicit on_schedule of false
            // counts as off schedule, so a null value is not counted. Example: five tasks today,
            // two with status 0 and one late, gives "2 3 1".
            if (((Number) task.get("current_status")).intValue() == 0) completed++;
            else if (Boolean.FALSE.equals(task.get("on_schedule"))) offSchedule++;
        }
        // Joins the counts in the same order as the three views below (completed, remaining, off
        // schedule), so one string comparison checks all three.
        String expected = completed + " " + (total - completed) + " " + offSchedule;
        waitFor(() -> expected.equals(text(activity, R.id.completedTasksTextView) + " "
                + text(activity, R.id.remainingTasksTextView) + " " + text(activity, R.id.offScheduleTasksTextView)));

        // The off-schedule tile moves the pager to page 1. Idling runs the work the click posted
        // before the page is read.
        activity.findViewById(R.id.offScheduleClick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void withNoOrganizationStoredTheCountsLoadOnceTheHomePageHasStoredIt() {
        allowLocation();
        signIn("ana.silva@example.com", "ana-pass-1");
        // With no stored organization, the counts cannot be requested until the Home page stores
        // one again.
        Organization.deleteAll(Organization.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Paging away and back: the Home page stores the organization, then asks for the counts.
        for (int i = 0; i < 2; i++) {
            activity.changePagerTab(1);
            activity.changePagerTab(0);
            waitFor(() -> Organization.getCurrentOrganization() != null);
        }
        // A single Metrics row means the counts were loaded and stored once, not once per round.
        waitFor(() -> Metrics.count(Metrics.class) == 1);
        assertEquals(String.valueOf(Metrics.getMetrics().getCompletedTasks()), text(activity, R.id.completedTasksTextView));
    }

    @Test
    public void theCurrentTaskAnsweredAfterTheMainScreenClosedIsLeftAlone() {
        allowLocation();
        signIn("ana.silva@example.com", "ana-pass-1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        waitFor(() -> main.get().findViewById(R.id.currentTaskInfoContainer).isShown());
        // The count of replies is taken before the refresh, so the wait below can tell when the
        // refresh's own reply has arrived.
        long answered = answers("current_status=3");

        // A refresh of the card is still unanswered when the screen closes; its answer changes nothing.
        ((DashboardFragment) main.get().getSupportFragmentManager().getFragments().get(0)).fetchCurrentTask();
        // The screen is destroyed while the refresh is still pending. The reply then arrives, and
        // idling runs its main-thread callback, which must not fail against the destroyed views.
        main.pause().stop().destroy();
        waitFor(() -> answers("current_status=3") > answered);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRecreatedMainScreenKeepsOneDashboardReceiver() {
        allowLocation();
        signIn("ana.silva@example.com", "ana-pass-1");
        // recreate() destroys and rebuilds the activity. Counting receivers by class simple name
        // checks that only one DashboardReceiver remains registered.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();

        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getSimpleName().equals("DashboardReceiver")).count());
    }

    @Test
    public void theCurrentTaskCardShowsTheTaskInProgressAndItsButtonOpensIt() {
        MainActivity activity = openMain("ana.silva@example.com", "ana-pass-1");
        waitFor(() -> activity.findViewById(R.id.currentTaskInfoContainer).isShown());

        // The card's id is looked up in the server's tasks. The card is then checked against that
        // record: user 1, status 3, type name, location name and scheduled end.
        int id = Integer.parseInt(text(activity, R.id.currentTaskID));
        Map<String, Object> task = record("tasks", id);
        Map<?, ?> location = (Map<?, ?>) task.get("location");
        assertEquals(1, ((Number) ((Map<?, ?>) task.get("user")).get("id")).intValue());
        assertEquals(3, ((Number) task.get("current_status")).intValue());
        assertEquals(((Map<?, ?>) task.get("type")).get("name"), text(activity, R.id.currentTaskType));
        assertEquals(location.get("name"), text(activity, R.id.currentTaskLocationName));
        // The expected end time is formatted in the task location's own timezone.
        assertEquals(Utils.getDateAndTimeForView(activity, ((Number) task.get("scheduled_end_datetime")).longValue(),
                true, true, (String) location.get("timezone")), text(activity, R.id.onScheduleView));

        activity.findViewById(R.id.goToCurrentTaskButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        // The button starts TaskActivity with the task id as the int extra "task"; 0 would mean
        // the extra is missing.
        assertEquals(id, next.getIntExtra("task", 0));
    }

    @Test
    public void aTaskInProgressWithoutALocationStillShowsOnTheCard() {
        MainActivity activity = openMain("bruno.costa@example.com", "bruno-pass-2");
        waitFor(() -> activity.findViewById(R.id.currentTaskInfoContainer).isShown());

        // Task 802 has no location. Its name shows as "-", and its time is formatted with a null
        // timezone.
        assertEquals("802", text(activity, R.id.currentTaskID));
        assertEquals("-", text(activity, R.id.currentTaskLocationName));
        assertEquals(Utils.getDateAndTimeForView(activity, ((Number) record("tasks", 802).get("scheduled_end_datetime")).longValue(),
                true, true, null), text(activity, R.id.onScheduleView));
    }

    @Test
    public void goingOnJobPostsTheClockOutAndStartsTripServiceAndOffJobStopsIt() {
        MainActivity activity = openMain("ana.silva@example.com", "ana-pass-1");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // The first confirmed tap turns job mode on. It posts one clock-out with is_working true
        // and starts TripService.
        answerJobSwitch(activity, DialogAction.POSITIVE);
        waitFor(() -> clockOuts().size() == 1);
        assertEquals(true, clockOuts().get(0).get("is_working"));
        assertTrue(DrivingUtils.getOnJobMode(activity));
        assertEquals(TripService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // A second confirmed tap turns job mode off. It posts a second clock-out with is_working
        // false and stops TripService.
        answerJobSwitch(activity, DialogAction.POSITIVE);
        waitFor(() -> clockOuts().size() == 2);
        assertEquals(false, clockOuts().get(1).get("is_working"));
        assertFalse(DrivingUtils.getOnJobMode(activity));
        assertEquals(TripService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void noInTheConfirmDialogPutsTheSwitchBack() {
        MainActivity activity = openMain("ana.silva@example.com", "ana-pass-1");

        answerJobSwitch(activity, DialogAction.NEGATIVE);

        // Declining unchecks the switch again, leaves job mode off, and starts no service.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.jobModeSwitch)).isChecked());
        assertFalse(DrivingUtils.getOnJobMode(activity));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aClockOutWithTheServerDownIsKeptForTheOfflineQueue() {
        MainActivity activity = openMain("ana.silva@example.com", "ana-pass-1");
        // With the server down the clock-out cannot be posted. It must be stored as one
        // ClockOutRequest row, while job mode still turns on locally.
        server.stop();

        answerJobSwitch(activity, DialogAction.POSITIVE);

        waitFor(() -> ClockOutRequest.count(ClockOutRequest.class) == 1);
        assertTrue(DrivingUtils.getOnJobMode(activity));
    }

    @Test
    public void theVehiclePlateFollowsTheVehicleSetWhenGoingOnJob() {
        MainActivity activity = openMain("ana.silva@example.com", "ana-pass-1");
        TextView plate = activity.findViewById(R.id.vehicleLicencePlate);
        // Before going on job no vehicle is set, so the plate shows "-".
        assertEquals("-", plate.getText().toString());

        answerJobSwitch(activity, DialogAction.POSITIVE);

        // The user's default vehicle becomes the current one.
        Object vehicleUri = server.collection("users").stream()
                .filter(user -> ((Number) user.get("id")).intValue() == 1).findFirst().get().get("default_vehicle");
        Map<String, Object> vehicle = server.collection("vehicles").stream()
                .filter(v -> vehicleUri.equals(v.get("resource_uri"))).findFirst().get();
        assertEquals(vehicleUri, DrivingUtils.getVehicle(activity));
        assertEquals(vehicle.get("licence_plate"), plate.getText().toString());
        assertTrue(plate.isShown());
    }

    /** Taps the on-job switch and answers its confirm dialog. */
    private static void answerJobSwitch(MainActivity activity, DialogAction answer) {
        activity.findViewById(R.id.jobModeSwitch).performClick();
        // Idling lets the confirm dialog show before its button is looked up. The second idle runs
        // the work the answer triggers.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Map<String, Object>> clockOuts() {
        // Each clock-out the app posts is appended here, so index 0 is the first switch and index
        // 1 the second.
        return server.collection("clock_out");
    }


    private static long day(Object timestamp) {
        // Numeric timestamps become whole days, for example 86400 * 19000 + 5 gives 19000.
        // Anything else gives -1, which no real day equals.
        return timestamp instanceof Number ? ((Number) timestamp).longValue() / DAY : -1;
    }

}
