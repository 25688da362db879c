package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.expense.Expense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExpenseListTest extends StandInTestBase {

    /** ExpenseList as the main menu opens it, once its first page is shown. */
    static ActivityController<ExpenseList> openExpenses() {
        ActivityController<ExpenseList> screen = Robolectric.buildActivity(ExpenseList.class, openFromMainMenu(R.id.action_expenses)).setup();
        ListView list = screen.get().findViewById(R.id.listView);
        // Waits until the screen has set an adapter; the tests read rows right after opening and
        // depend on this wait.
        waitFor(() -> list.getAdapter() != null);
        // With the progress dialog closed, the window manager gives the screen its focus back.
        return screen.windowFocusChanged(true);
    }

    @Test
    public void listsEachExpenseOfTheUserOncePageAfterPageWithItsOwnText() {
        signIn("ana.silva@example.com", "ana-pass-1");
        // What the stand-in holds for Ana on vehicles it still lists, in its order.
        Map<Object, Object> plates = new HashMap<>();
        // Maps each vehicle's resource_uri to its plate; expenses name their vehicle by that uri,
        // so the keys both filter the expenses and give each row's expected plate text.
        server.collection("vehicles").forEach(v -> plates.put(v.get("resource_uri"), v.get("licence_plate")));
        List<Map<String, Object>> expected = new ArrayList<>();
        for (Map<String, Object> e : server.collection("vehicleexpenses")) {
            if (((Map<?, ?>) e.get("user")).get("id").equals(1L) && plates.containsKey(e.get("vehicle"))) expected.add(e);
        }
        ExpenseList activity = openExpenses().get();
        ListView list = activity.findViewById(R.id.listView);

        scrollToEnd(list, expected.size());
        // Makes the ListView create its child views under Robolectric before the count is checked.
        shadowOf(list).populateItems();
        assertEquals(expected.size(), list.getCount());

        View row = null;
        for (int i = 0; i < expected.size(); i++) {
            Map<String, Object> e = expected.get(i);
            // Row i must carry the i-th expected expense, so a wrong order or a repeated row fails
            // here, not only a wrong count.
            assertEquals(((Number) e.get("id")).intValue(), ((Expense) list.getItemAtPosition(i)).getServerId());
            // Passes the previous row back as the convert view, so the adapter's path that rebinds
            // a reused view is the one checked.
            row = list.getAdapter().getView(i, row, list);
            assertEquals(plates.get(e.get("vehicle")), ((TextView) row.findViewById(R.id.vehicle)).getText().toString());
            // A null task gives empty text; otherwise the label string, a colon and a space come
            // before the task, so label L and task 7 give "L: 7".
            String task = e.get("task") == null ? "" : activity.getString(R.string.task) + ": " + e.get("task");
            assertEquals(task, ((TextView) row.findViewById(R.id.task)).getText().toString());
        }
    }

    @Test
    public void aRowsPopupDeletesItsExpenseOnTheServerAndFromTheList() throws Exception {
        signIn("ana.silva@example.com", "ana-pass-1");
        ListView list = openExpenses().get().findViewById(R.id.listView);
        int id = ((Expense) list.getItemAtPosition(0)).getServerId();

        list.getChildAt(0).findViewById(R.id.moreButtonLayout).performClick();
        // Idling the main looper lets the popup opened by the click be attached as a window before
        // it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is not a dialog, so it is found through the window manager's list of root
        // views, and the last one added is taken as the popup.
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        ListView items = findList((ViewGroup) windows.get(windows.size() - 1));
        // Clicks the popup's first item, which the test expects to be the delete action.
        items.performItemClick(items.getChildAt(0), 0, 0);

        waitFor(() -> server.collection("vehicleexpenses").stream().noneMatch(e -> e.get("id").equals((long) id)));
        waitFor(() -> list.getCount() > 0 && ((Expense) list.getItemAtPosition(0)).getServerId() != id);
        // Checks every remaining row, not just the first, so the deleted expense cannot linger
        // further down.
        for (int i = 0; i < list.getCount(); i++) assertNotEquals(id, ((Expense) list.getItemAtPosition(i)).getServerId());
    }

    /** The list of the popup window: the menu a row's more button opens. */
    private static ListView findList(ViewGroup group) {
        // Depth-first: each child is tested itself before its subtree, and the first ListView
        // found wins; the result is null when the tree holds none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            ListView found = child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void addingWithoutTheVehiclesPermissionShowsThePermissionDialog() {
        // The second seeded user is the one this test expects to lack the vehicles permission.
        signIn("bruno.costa@example.com", "bruno-pass-2");
        ExpenseList activity = openExpenses().get();
        // Drops any activity started while opening, so the null check below sees only what the add
        // action starts.
        shadowOf(activity).clearNextStartedActivities();

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionAdd, 0);

        // The latest dialog must be a MaterialDialog, since any other dialog type would fail this
        // cast.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permissions_title), dialog.getTitleView().getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
