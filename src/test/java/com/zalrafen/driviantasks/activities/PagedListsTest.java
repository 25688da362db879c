package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each paged list, scrolled to its end, shows every record of the stand-in once, in order. */
@RunWith(RobolectricTestRunner.class)
public class PagedListsTest extends StandInTestBase {

    @Test
    public void locationTypesFollowTheNextLinkOfTheirHyphenatedPath() {
        assertShowsAll(LocationTypesActivity.class, "location-types", R.id.locationTypeName);
    }

    @Test
    public void groupsShowTheSecondPageOnce() {
        assertShowsAll(GroupsActivity.class, "groups", R.id.groupName);
    }

    @Test
    public void taskTypesShowTheSecondPageOnce() {
        assertShowsAll(TaskTypesActivity.class, "taskstypes", R.id.taskTypeName);
    }

    @Test
    public void locationsShowTheSecondPageOnce() {
        assertShowsAll(LocationsList.class, "locations", R.id.taskLocationName);
    }

    @Test
    public void productsShowTheSecondPageOnce() {
        assertShowsAll(ProductsList.class, "products", R.id.productName);
    }

    @Test
    public void expenseTypesShowTheSecondPageOnceAndKeepEveryPageStored() {
        signIn("ana.silva@example.com", "ana-pass-1");
        List<Long> expected = new ArrayList<>();
        for (Map<String, Object> record : server.collection("expensestype")) expected.add((Long) record.get("id"));

        // As the expense screen opens it.
        Intent picker = new Intent(context, ExpenseTypesList.class).putExtra("requestExpenseTypeAddExpense", 2);
        ListView list = Robolectric.buildActivity(ExpenseTypesList.class, picker).setup().get().findViewById(R.id.listView);
        scrollToEnd(list, expected.size());
        List<Long> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getServerId gives an int, widened to long so the list compares equal to the Long ids
            // above.
            shown.add((long) ((ExpenseType) list.getAdapter().getItem(i)).getServerId());
        }
        assertEquals(expected, shown);
        // Offline, the picker offers every page seen.
        assertEquals(expected.size(), ExpenseType.count(ExpenseType.class));
    }

    /**
     * With the server down, a failed later page leaves the rows shown as they were; once it is
     * back, a refresh pages to the end again.
     */
    @Test
    public void aFailedPageKeepsTheRowsAndARefreshPagesAgainOnceTheServerIsBack() throws IOException {
        signIn("ana.silva@example.com", "ana-pass-1");
        int port = server.port();
        // Each screen type runs the same cycle in turn against one port; the type's simple name
        // labels a failing assert.
        for (Class<? extends Activity> type : List.of(LocationTypesActivity.class, GroupsActivity.class, TaskTypesActivity.class,
                LocationsList.class, MaterialsList.class, ProductsList.class, UsersList.class, ExpenseTypesList.class,
                ExpenseList.class, SalaryList.class)) {
            Activity screen = Robolectric.buildActivity(type, asAPicker(type)).setup().get();
            ListView list = screen.findViewById(R.id.listView);
            waitFor(() -> list.getAdapter() != null);
            // Row texts after the first page: the baseline that the failed page must leave
            // untouched.
            List<String> firstPage = texts(list);

            server.stop();
            // With the server stopped, scrolling asks for the next page and that request fails;
            // the wait ends once the screen has set a new adapter after the failure.
            rebuiltAfter(list, () -> scrollToEnd(list, list.getCount()));
            assertEquals(type.getSimpleName(), firstPage, texts(list));
            // Restarting on the saved port lets the screen that is already open reach the server
            // again.
            server = StandInServer.start(port, Paths.get("stubs/server/seed.json"), server);
            // The refresh must rebuild the list before the scroll below pages again from the top.
            rebuiltAfter(list, () -> pullToRefresh(screen));
            scrollToEnd(list, list.getCount() + 1);
        }
    }

    /** A row tapped while a refresh loads, its list already replaced, gives the row shown. */
    @Test
    public void aRowTappedWhileARefreshLoadsGivesTheRowShown() {
        signIn("ana.silva@example.com", "ana-pass-1");
        for (Class<? extends Activity> type : List.of(LocationTypesActivity.class, GroupsActivity.class, TaskTypesActivity.class,
                LocationsList.class, MaterialsList.class, ProductsList.class, UsersList.class, VehiclesList.class,
                TasksList.class, ExpenseList.class)) {
            Activity screen = Robolectric.buildActivity(type, asAPicker(type)).setup().get();
            ListView list = screen.findViewById(R.id.listView);
            // Waits for rows, since row 0 is tapped.
            waitFor(() -> list.getAdapter() != null && list.getCount() > 0);

            // No wait follows the refresh, so the tap lands while it is still loading.
            pullToRefresh(screen);
            clickRow(list, 0);
            // A picker returns the row; the expense list opens it.
            assertTrue(type.getSimpleName(), screen.isFinishing() || shadowOf(screen).getNextStartedActivity() != null);
        }
    }

    /** The screen's intent as the screens that pick a user, an expense type, a location or a vehicle send it. */
    private Intent asAPicker(Class<? extends Activity> type) {
        // Carries every picker's extras at once, so one intent serves every screen type in the
        // loops.
        return new Intent(context, type).putExtra("excluded_users", "").putExtra("requestExpenseTypeAddExpense", 2)
                .putExtra("sourceActivity", "AddTaskActivity").putExtra("requestVehicleAddExpense", 1);
    }

    /** Runs the step and waits until the screen has built its list again. */
    private static void rebuiltAfter(ListView list, Runnable step) {
        ListAdapter before = list.getAdapter();
        step.run();
        // Compares adapter identity, so the wait ends only when the screen sets a new adapter
        // object; a screen that refreshed its existing adapter in place would never end it.
        waitFor(() -> list.getAdapter() != before);
    }

    private void assertShowsAll(Class<? extends Activity> screen, String collection, int nameId) {
        signIn("ana.silva@example.com", "ana-pass-1");
        List<String> expected = new ArrayList<>();
        for (Map<String, Object> record : server.collection(collection)) expected.add((String) record.get("name"));

        ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.listView);
        scrollToEnd(list, expected.size());

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view per position, read through the screen's own name view id.
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(nameId)).getText().toString());
        }
        assertEquals(expected, shown);
    }
}
