/*
 * Robolectric tests of MainActivity's Tasks page, sharing one field, main, that each test sets by
 * signing in and building the activity. main must be set before rows, row or filter are used. rows
 * reads the id-and-type text of each visible RecyclerView child, and row returns the first child
 * with a given text or fails. filter starts FilterTasksActivity and each of its sub-screens by
 * hand, passing every result back to the screen that asked for it. drillDown and shown serve the
 * dashboard tests, which read Task server ids from the ListView adapter, while label and day
 * produce the date label expected for an offset from today.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.FilterTasksActivity;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.TasksFilterOrder;
import com.zalrafen.driviantasks.activities.TasksFilterPriority;
import com.zalrafen.driviantasks.activities.TasksFilterStatus;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.preferences.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Tasks page of MainActivity (TasksFragment) on the stand-in: the work plan of yesterday
 * (tasks 901-902), today and tomorrow (903-905), accept and refuse, filters and sort, opening a
 * task and the dashboard's drill-down. A tall screen lays out every row of a day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TasksFragmentTest extends StandInTestBase {

    /**
     * Set by openTasksPage, by drillDown or directly inside a test; the helpers read it and have
     * nothing to work on before then.
     */
    private MainActivity main;

    @Test
    public void showsTodayThenPreviousAndNextDayAndRefreshSendsNewFences() {
        openTasksPage();
        // With no day change, the label is today's date in preference format 0.
        assertEquals(label(0), text(main, R.id.filterTextView));
        assertEquals(List.of("1 - Delivery", "2 - Maintenance", "3 - Delivery"), rows());

        // One day back shows only task 902.
        main.findViewById(R.id.previousTextView).performClick();
        waitFor(() -> rows().equals(List.of("902 - Maintenance")));
        assertEquals(label(-1), text(main, R.id.filterTextView));

        main.findViewById(R.id.nextTextView).performClick();
        // The first Next returns to today, waited for by its first row; the second Next moves to
        // tomorrow.
        waitFor(() -> rows().contains("1 - Delivery"));
        main.findViewById(R.id.nextTextView).performClick();
        waitFor(() -> rows().equals(List.of("903 - Delivery", "904 - Maintenance", "905 - Delivery")));
        assertEquals(label(1), text(main, R.id.filterTextView));

        // Refresh is expected to broadcast the NEW_FENCES action, and tomorrow's three rows stay
        // listed.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zalrafen.drivianproandroid.NEW_FENCES".equals(i.getAction())));
        assertEquals(3, rows().size());
    }

    @Test
    public void aRefreshBeforeTheFirstLoadAndAFilterAfterTheViewIsMadeAgainAreEachHandledOnce() {
        signIn("ana.silva@example.com", "ana-pass-1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the Home page the Tasks page has its view but no plan loaded yet.
        main.sendBroadcast(new Intent("com.zalrafen.drivianproandroid.REFRESH_LIST"));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment tasks = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TasksFragment).findFirst().orElseThrow();
        // Detaching and attaching with commitNow destroys and recreates the fragment's view at
        // once, before the filter item is tapped.
        main.getSupportFragmentManager().beginTransaction().detach(tasks).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tasks).commitNow();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> filters = new ArrayList<>();
        // All started activities are drained and only those aimed at FilterTasksActivity are
        // counted; one filter tap must start exactly one.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (new ComponentName(main, FilterTasksActivity.class).equals(next.getComponent())) filters.add(next);
        }
        assertEquals(1, filters.size());
    }

    @Test
    public void theServerDownShowsTheStoredPlanOfThatDay() {
        openTasksPage();
        // The first plan has loaded before the server stops, so tomorrow's rows must come from
        // what the device has stored.
        server.stop();

        main.findViewById(R.id.nextTextView).performClick();
        waitFor(() -> rows().equals(List.of("903 - Delivery", "904 - Maintenance", "905 - Delivery")));
        assertEquals(label(1), text(main, R.id.filterTextView));
    }

    @Test
    public void acceptAndRefuseAPlannedTask() {
        openTasksPage();
        main.findViewById(R.id.nextTextView).performClick();
        waitFor(() -> rows().contains("904 - Maintenance"));

        row("903 - Delivery").findViewById(R.id.acceptButton).performClick();
        // Acceptance hides the row's accept and refuse layout, and the server records is_accepted.
        waitFor(() -> row("903 - Delivery").findViewById(R.id.isAcceptedLayout).getVisibility() == View.GONE);
        assertEquals(true, record("tasks", 903).get("is_accepted"));

        row("904 - Maintenance").findViewById(R.id.cancelButton).performClick();
        waitFor(() -> !rows().contains("904 - Maintenance"));
        // Refusing clears the task's user on the server and removes the row.
        assertNull(record("tasks", 904).get("user"));
        List<Long> planned = new ArrayList<>();
        // The stored plan for tomorrow is looked up by its yyyy-MM-dd key and must list only 903
        // and 905, in that order.
        for (WorkPlanTask entry : WorkPlanDay.getWorkPlanDay(Utils.getYYYY_MM_DD(day(1))).getWorkPlanTasks()) {
            planned.add((long) entry.getTask().getServerId());
        }
        assertEquals(List.of(903L, 905L), planned);

        // The refused task has left the user's plan on the server too: reloading the days keeps it out.
        main.findViewById(R.id.previousTextView).performClick();
        // Going to today and back forces tomorrow to be loaded again instead of reusing the
        // current rows.
        waitFor(() -> rows().contains("1 - Delivery"));
        main.findViewById(R.id.nextTextView).performClick();
        waitFor(() -> rows().equals(List.of("903 - Delivery", "905 - Delivery")));
    }

    @Test
    public void statusFilterAndDescendingSortChangeTheTasksShown() {
        openTasksPage();
        // Status: "in progress" off; order: descending.
        filter(new int[]{3}, new int[0], new int[]{5});
        // With status 3 off and descending order, task 1 drops out and the remaining tasks run 3
        // then 2.
        waitFor(() -> rows().equals(List.of("3 - Delivery", "2 - Maintenance")));
    }

    @Test
    public void aFilterThatLeavesNoTaskShowsTheEmptyView() {
        openTasksPage();
        // Execution: "as planned" off; priority: "normal" off. Today has no urgent overdue task.
        filter(new int[]{7}, new int[]{0}, new int[0]);
        // No row passes the filter, so the empty view is shown and the list has no visible rows.
        waitFor(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void tappingATaskOpensItsDetail() {
        openTasksPage();
        row("2 - Maintenance").performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the matching intent; any other intents
        // started first are drained by the polling.
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && new ComponentName(main, TaskActivity.class).equals(next[0].getComponent()));
        // The detail screen gets the task id as an int extra and the day of the page as a
        // yyyy-MM-dd string.
        assertEquals(2, next[0].getIntExtra("task", 0));
        assertEquals(Utils.getYYYY_MM_DD(new Date()), next[0].getStringExtra("day"));
    }

    @Test
    public void aDashboardCountShowsThatCountsTasks() {
        List<Integer> shown = drillDown("ana.silva@example.com", "ana-pass-1", 1);
        assertTrue(shown.contains(906));
        for (int id : shown) {
            // Option 1 lists only tasks whose server current_status is 0.
            assertEquals(0L, ((Number) record("tasks", id).get("current_status")).longValue());
        }
        assertEquals(main.getString(R.string.today), text(main, R.id.filterTextView));
    }

    @Test
    public void aDashboardCountAsksForTheUsersTasksOnADeviceWhoseLocaleHasOtherDigits() {
        // The default locale changes the digits used when numbers are formatted, and the
        // drill-down must still list the user's tasks.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        assertTrue(drillDown("ana.silva@example.com", "ana-pass-1", 1).contains(906));
        // The remaining count asks with its statuses, so its task in progress is listed.
        main.changePagerTab(0);
        main.setTodayOverviewOption(2);
        main.changePagerTab(1);
        ListView list = main.findViewById(R.id.listView);
        waitFor(() -> shown(list).contains(1));
    }

    @Test
    public void theRemainingCountListsATaskWithoutALocation() {
        // Bruno's task 802 in progress has no location: its row is laid out with the others.
        List<Integer> remaining = drillDown("bruno.costa@example.com", "bruno-pass-2", 2);
        assertTrue(remaining.contains(802));
        // The tall screen lets every listed task be laid out, so the child count must equal the
        // adapter count, including the row without a location.
        assertEquals(remaining.size(), ((ListView) main.findViewById(R.id.listView)).getChildCount());
    }

    /** Signs in, and opens the Tasks page as the dashboard count of that option does; the tasks listed. */
    private List<Integer> drillDown(String email, String password, int option) {
        signIn(email, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The option is set before the tab changes, so the page opens with that count's query.
        main.setTodayOverviewOption(option);
        main.changePagerTab(1);
        ListView list = main.findViewById(R.id.listView);
        // The list becomes visible only after its tasks have been loaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        return shown(list);
    }

    /** The server ids of the tasks the list shows. */
    private static List<Integer> shown(ListView list) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are read as Task, so another item type would fail the cast.
            shown.add(((Task) list.getAdapter().getItem(i)).getServerId());
        }
        return shown;
    }


    private void openTasksPage() {
        signIn("ana.silva@example.com", "ana-pass-1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.changePagerTab(1);
        // Today's first row marks the end of the first load.
        waitFor(() -> rows().contains("1 - Delivery"));
    }

    /**
     * Opens the filter from the menu; for the status, priority and order rows in turn, opens that
     * row's screen when taps are given, taps those positions and saves; then applies the filter.
     */
    private void filter(int[]... taps) {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        // A one-element array, as above, lets the polling keep the for-result intent it finds.
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (opened[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && new ComponentName(main, FilterTasksActivity.class).equals(opened[0].intent.getComponent()));
        // Started activities are not launched by Robolectric, so each screen is built from its
        // intent here.
        FilterTasksActivity filter = Robolectric.buildActivity(FilterTasksActivity.class, opened[0].intent).setup().get();
        List<Class<? extends Activity>> screens = List.of(TasksFilterStatus.class, TasksFilterPriority.class, TasksFilterOrder.class);
        for (int row = 0; row < taps.length; row++) {
            // An empty array skips that row, so its screen is neither opened nor saved.
            if (taps[row].length == 0) continue;
            ((ListView) filter.findViewById(R.id.list)).performItemClick(null, row, row);
            Intent intent = shadowOf(filter).getNextStartedActivityForResult().intent;
            Activity screen = Robolectric.buildActivity(screens.get(row), intent).setup().get();
            for (int position : taps[row]) {
                ((ListView) screen.findViewById(R.id.list)).performItemClick(null, position, position);
            }
            // The order screen saves through a view with the saveAction id; the status and
            // priority screens save through their toolbar menu.
            if (row == 2) {
                screen.findViewById(R.id.saveAction).performClick();
            } else {
                ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.saveAction, 0);
            }
            // The screen's result code and intent are delivered to the filter as if that screen
            // had finished.
            shadowOf(filter).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        ((Toolbar) filter.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.applyAction, 0);
        // The original intent is reused so the filter's result matches the request main made.
        shadowOf(main).receiveResult(opened[0].intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /** The id and type of each work-plan row shown, top to bottom. */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out, visible children are read, which is why the tall screen is needed to
            // see every row of a day.
            if (row.getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.idTypeTextView)).getText().toString());
            }
        }
        return rows;
    }

    private View row(String idType) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The match is on exact text and, unlike rows, ignores visibility.
            if (((TextView) row.findViewById(R.id.idTypeTextView)).getText().toString().equals(idType)) {
                return row;
            }
        }
        throw new AssertionError("no row " + idType);
    }


    private static Date day(int offset) {
        // The offset is in days from the current time, so 0 is today.
        return Utils.addDays(new Date(), offset);
    }

    /** The page's date label for today plus the offset, in the default date format. */
    private static String label(int offset) {
        // The expected label uses format 0 from the preferences and the default locale, matching
        // what the page shows.
        return new SimpleDateFormat(PreferencesUtils.getDateFormat(0), Locale.getDefault()).format(day(offset));
    }

}
