/*
 * Robolectric tests for the vehicle expense screen, whose list rows are, in order, vehicle, task,
 * expense type and cost. Robolectric only records the pickers the screen starts, so openPicker
 * builds each picker from the recorded intent and choose feeds the picker's result back by hand.
 * Each test then saves through the toolbar and checks the server's "vehiclexpenses" records and
 * the stored local counts. The tests also cover editing an existing expense, the order in which
 * missing fields are reported, costs typed with a decimal comma, pickers used while the server is
 * down, and an expense queued offline and posted once the connection returns.
 */
package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.expense.Expense;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleExpense;
import com.zalrafen.driviantasks.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AddVehicleExpenseTest extends StandInTestBase {

    /** Taps a row of the expense screen and returns the picker it opens, once its list is shown. */
    private static <T extends Activity> T openPicker(AddVehicleExpense screen, int row, Class<T> picker) {
        // Tapping a row makes the screen start a picker for a result.
        shadowOf((ListView) screen.findViewById(R.id.list)).performItemClick(row);
        // The request is only peeked here, so it stays queued and choose can take it later with
        // getNextStartedActivityForResult.
        T activity = Robolectric.buildActivity(picker, shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Waits for a non-empty list so that a row can be tapped right away.
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        return activity;
    }

    /** Taps a row of the picker and hands its result back to the expense screen. */
    private static void choose(AddVehicleExpense screen, Activity picker, int position) {
        shadowOf((ListView) picker.findViewById(R.id.listView)).performItemClick(position);
        // This removes the request that openPicker peeked at, so the next picker's request is the
        // one found next time.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Delivers the picker's result code and intent to the screen, as if the picker had
        // finished.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs the main looper so that the updates posted by the result are applied before rowText
        // reads the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(AddVehicleExpense screen, int row) {
        // The row must be laid out, because getChildAt only returns views the ListView has
        // created.
        return ((TextView) ((ListView) screen.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.rightLabelText)).getText().toString();
    }

    private static void save(AddVehicleExpense screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.saveAction, 0);
    }

    /** Shows ExpenseList's next pages until the expense of that id is among its rows. */
    private static void scrollUntilShown(ExpenseList expenses, long id) {
        ListView list = expenses.findViewById(R.id.listView);
        waitFor(() -> {
            // Selecting the last row on each poll lets the list load its next page, and all loaded
            // rows are then scanned for the id.
            list.setSelection(list.getCount() - 1);
            for (int i = 0; i < list.getCount(); i++) {
                if (((Expense) list.getItemAtPosition(i)).getServerId() == id) return true;
            }
            return false;
        });
    }

    @Test
    public void addsAnExpenseWithThePickedVehicleTaskTypeAndCostAndTheListShowsIt() {
        signIn("ana.silva@example.com", "ana-pass-1");
        ActivityController<ExpenseList> listScreen = ExpenseListTest.openExpenses();
        ExpenseList expenses = listScreen.get();
        ((Toolbar) expenses.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionAdd, 0);
        // The list is paused while the add screen runs, so the resume() near the end acts like
        // coming back from that screen.
        listScreen.pause();
        AddVehicleExpense screen = Robolectric.buildActivity(AddVehicleExpense.class, shadowOf(expenses).getNextStartedActivity()).setup().get();

        // Index 1 of the server collection is expected to be row 1 of the vehicle picker, so both
        // are in the same order.
        Map<String, Object> vehicle = server.collection("vehicles").get(1);
        choose(screen, openPicker(screen, 0, VehiclesList.class), 1);
        assertEquals(vehicle.get("licence_plate"), rowText(screen, 0));

        // The task picker lists every task of the user, and the last one is picked.
        List<Map<String, Object>> tasks = server.collection("tasks").stream()
                .filter(t -> t.get("user") instanceof Map && ((Map<?, ?>) t.get("user")).get("id").equals(1L))
                .collect(Collectors.toList());
        TasksList taskPicker = openPicker(screen, 1, TasksList.class);
        assertEquals(tasks.size(), ((ListView) taskPicker.findViewById(R.id.listView)).getCount());
        // The last of the user's tasks is picked, and the task row then shows its id as text.
        Object taskId = tasks.get(tasks.size() - 1).get("id");
        choose(screen, taskPicker, tasks.size() - 1);
        assertEquals(String.valueOf(taskId), rowText(screen, 1));

        Map<String, Object> type = server.collection("expensestype").get(1);
        choose(screen, openPicker(screen, 2, ExpenseTypesList.class), 1);
        assertEquals(screen.getString(R.string.road_tolls), rowText(screen, 2));

        ((EditText) ((ListView) screen.findViewById(R.id.list)).getChildAt(3).findViewById(R.id.rightLabelText)).setText("12.75");
        save(screen);
        // The screen finishes once the save has gone through, so waiting for that keeps the server
        // check below from running early.
        waitFor(screen::isFinishing);

        List<Map<String, Object>> stored = server.collection("vehicleexpenses");
        Map<String, Object> added = stored.get(stored.size() - 1);
        assertEquals(12.75, ((Number) added.get("cost")).doubleValue(), 0);
        // The vehicle is stored by its resource_uri, the task as its id in text form, and the type
        // as a nested map.
        assertEquals(vehicle.get("resource_uri"), added.get("vehicle"));
        assertEquals(String.valueOf(taskId), added.get("task"));
        assertEquals(type.get("id"), ((Map<?, ?>) added.get("expense_type")).get("id"));

        listScreen.resume();
        // The new expense may sit beyond the first page, so later pages are loaded until its id
        // shows up.
        scrollUntilShown(expenses, (Long) added.get("id"));
    }

    @Test
    public void aRowOfTheListOpensItsExpenseAndSavingPatchesIt() {
        signIn("ana.silva@example.com", "ana-pass-1");
        ActivityController<ExpenseList> listScreen = ExpenseListTest.openExpenses();
        ExpenseList expenses = listScreen.get();
        ListView list = expenses.findViewById(R.id.listView);
        // The seeded expense 1404 is of a past task, which sign-in does not store.
        int position = 0;
        while (((Expense) list.getItemAtPosition(position)).getServerId() != 1404) position++;
        Expense edited = (Expense) list.getItemAtPosition(position);

        shadowOf(list).performItemClick(position);
        listScreen.pause();
        AddVehicleExpense screen = Robolectric.buildActivity(AddVehicleExpense.class, shadowOf(expenses).getNextStartedActivity()).setup().get();
        assertEquals(screen.getString(R.string.edit_expense), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(edited.getTask(), rowText(screen, 1));
        // The cost is shown with two decimals in the default locale, for example 61.5 shows as
        // "61.50" when the decimal separator is a point.
        assertEquals(String.format(Locale.getDefault(), "%.2f", edited.getCost()), rowText(screen, 3));

        ((EditText) ((ListView) screen.findViewById(R.id.list)).getChildAt(3).findViewById(R.id.rightLabelText)).setText("61.5");
        save(screen);
        waitFor(screen::isFinishing);

        Map<String, Object> patched = server.collection("vehicleexpenses").stream()
                .filter(e -> e.get("id").equals(1404L)).findFirst().get();
        assertEquals(61.5, ((Number) patched.get("cost")).doubleValue(), 0);
        assertEquals(edited.getVehicle(), patched.get("vehicle"));
        assertEquals(edited.getTask(), patched.get("task"));
        listScreen.resume();
        // The position is copied into a variable that is never reassigned, so the lambda can use
        // it.
        int row = position;
        // Passes once the list has reloaded after resume and the same row holds the patched cost.
        waitFor(() -> ((Expense) list.getItemAtPosition(row)).getCost() == 61.5);
    }

    @Test
    public void savingWithoutVehicleTypeOrCostSaysWhichIsMissing() {
        signIn("ana.silva@example.com", "ana-pass-1");
        int stored = server.collection("vehicleexpenses").size();
        AddVehicleExpense screen = Robolectric.buildActivity(AddVehicleExpense.class, new Intent(context, AddVehicleExpense.class)).setup().get();

        // The checks run in this order: vehicle, then expense type, then cost. The task is never
        // picked here, and no message about it appears.
        save(screen);
        assertEquals(screen.getString(R.string.vehicle_required), lastMessage());

        choose(screen, openPicker(screen, 0, VehiclesList.class), 0);
        save(screen);
        assertEquals(screen.getString(R.string.expense_type_required), lastMessage());

        choose(screen, openPicker(screen, 2, ExpenseTypesList.class), 0);
        save(screen);
        // An empty cost field counts as zero.
        assertEquals(screen.getString(R.string.cost_zero), lastMessage());
        assertEquals(stored, server.collection("vehicleexpenses").size());
    }

    @Test
    public void aCostTypedWithADecimalCommaIsSavedAsThatAmount() {
        signIn("ana.silva@example.com", "ana-pass-1");
        AddVehicleExpense screen = Robolectric.buildActivity(AddVehicleExpense.class, new Intent(context, AddVehicleExpense.class)).setup().get();
        choose(screen, openPicker(screen, 0, VehiclesList.class), 0);
        choose(screen, openPicker(screen, 2, ExpenseTypesList.class), 0);
        EditText cost = ((ListView) screen.findViewById(R.id.list)).getChildAt(3).findViewById(R.id.rightLabelText);

        // A lone comma is read as zero, so the cost_zero message comes back.
        cost.setText(",");
        save(screen);
        assertEquals(screen.getString(R.string.cost_zero), lastMessage());
        // The comma is read as a decimal separator, so "12,50" is saved as 12.5.
        cost.setText("12,50");
        save(screen);
        waitFor(screen::isFinishing);
        List<Map<String, Object>> stored = server.collection("vehicleexpenses");
        assertEquals(12.5, ((Number) stored.get(stored.size() - 1).get("cost")).doubleValue(), 0);
    }

    @Test
    public void theTaskPickerRefreshedWithTheServerDownStopsItsSpinnerAndReturnsTheTappedTask() {
        signIn("ana.silva@example.com", "ana-pass-1");
        AddVehicleExpense screen = Robolectric.buildActivity(AddVehicleExpense.class, new Intent(context, AddVehicleExpense.class)).setup().get();
        TasksList picker = openPicker(screen, 1, TasksList.class);
        // The task id is read while the server is still up, so the check below can compare against
        // it.
        Object taskId = ((Task) ((ListView) picker.findViewById(R.id.listView)).getItemAtPosition(0)).getServerId();
        server.stop();

        SwipeRefreshLayout swipe = pullToRefresh(picker);
        // The refresh fails while the server is down, and the test waits until the spinner stops.
        waitFor(() -> !swipe.isRefreshing());
        // The rows that were already loaded are still there after the failed refresh and can still
        // be picked.
        choose(screen, picker, 0);
        assertEquals(String.valueOf(taskId), rowText(screen, 1));
    }

    @Test
    public void searchingTheVehiclePickerKeepsEveryVehicleStored() {
        signIn("ana.silva@example.com", "ana-pass-1");
        AddVehicleExpense screen = Robolectric.buildActivity(AddVehicleExpense.class, new Intent(context, AddVehicleExpense.class)).setup().get();
        VehiclesList picker = openPicker(screen, 0, VehiclesList.class);
        ListView list = picker.findViewById(R.id.listView);
        Object shown = list.getAdapter();

        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionSearch).getActionView();
        // Searching for the first vehicle's plate should narrow the list down to that one vehicle.
        search.setQuery((String) server.collection("vehicles").get(0).get("licence_plate"), true);
        waitFor(() -> list.getAdapter() != shown);
        assertEquals(1, list.getCount());
        // Filtering only changes what is shown: the local Vehicle table still holds as many rows
        // as the server has vehicles.
        assertEquals(server.collection("vehicles").size(), Vehicle.count(Vehicle.class));
    }

    @Test
    public void anExpenseSavedWithTheServerDownIsKeptAndPostedWhenTheConnectionReturns() throws Exception {
        signIn("ana.silva@example.com", "ana-pass-1");
        AddVehicleExpense screen = Robolectric.buildActivity(AddVehicleExpense.class, new Intent(context, AddVehicleExpense.class)).setup().get();
        choose(screen, openPicker(screen, 0, VehiclesList.class), 0);
        choose(screen, openPicker(screen, 2, ExpenseTypesList.class), 0);
        ((EditText) ((ListView) screen.findViewById(R.id.list)).getChildAt(3).findViewById(R.id.rightLabelText)).setText("8.40");
        // The port is kept so the server can be started again on the same address the app uses.
        int port = server.port();
        int stored = server.collection("vehicleexpenses").size();
        // The local expense type count is taken before saving, so the final check can show it did
        // not change.
        long types = ExpenseType.count(ExpenseType.class);
        server.stop();

        save(screen);
        waitFor(screen::isFinishing);
        // With the server down, the save is kept locally as one queued VehicleExpense.
        assertEquals(1, VehicleExpense.count(VehicleExpense.class));

        server = StandInServer.start(port, Paths.get("stubs/server/seed.json"), server);
        // A connectivity broadcast is sent to the receiver, which starts posting the queued
        // expenses.
        new ConnectionChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The local queue empties once the expense has been posted.
        waitFor(() -> VehicleExpense.count(VehicleExpense.class) == 0);
        List<Map<String, Object>> expenses = server.collection("vehicleexpenses");
        assertEquals(stored + 1, expenses.size());
        // The new record is appended right after the earlier ones, so it is found at index stored.
        assertEquals(8.4, ((Number) expenses.get(stored).get("cost")).doubleValue(), 0);
        // The queued expense's type was its own copy: the stored types the picker offers stay.
        assertEquals(types, ExpenseType.count(ExpenseType.class));
    }

}
