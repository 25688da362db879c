/*
 * Robolectric tests that drive the add-location screen through its type picker and its place entry
 * screen, then check what reaches the server's "locations" collection and how the screen that
 * opened it reacts. Each test signs in, then uses nested answer calls so that each lambda works on
 * the screen its outer screen started. typePlace fills the place entry screen by walking its view
 * tree, and save presses the toolbar's save item. The screen checks a missing type first, then a
 * missing place, then a missing name.
 */
package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.libraries.places.compat.ui.PlaceEntryActivity;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.tasks.AddTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddLocationActivityTest extends StandInTestBase {

    @Test
    public void addsALocationTypedInThePlaceScreenAndReloadsTheList() {
        signIn("ana.silva@example.com", "ana-pass-1");
        LocationsList locations = openFromMainMenu(R.id.action_locations, LocationsList.class);
        ListView list = locations.findViewById(R.id.listView);
        // The first adapter is kept so the test can later see that a new adapter object was set,
        // which is how a reload is detected.
        waitFor(() -> list.getAdapter() != null);
        Object firstAdapter = list.getAdapter();

        ((Toolbar) locations.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionLocationAdd, 0);
        answer(locations, AddLocationActivity.class, add -> {
            click(add.findViewById(R.id.changeLocationTypeButton));
            // Row 1 of the types list is the type shown as "Warehouse", and it is stored with id
            // 2.
            answer(add, LocationTypesActivity.class, s -> tapRow(s.findViewById(R.id.listView), 1));
            assertEquals("Warehouse", text(add, R.id.locationType));
            // The fourth value, "1200-195 Lisboa", is typed into a single field and split by the
            // screen: "1200-195" becomes the postal code and "Lisboa" the region.
            typePlace(add, "Padaria Nova", "Rua Nova 5", "1200-195 Lisboa", "Portugal", "+351210000099", "38.71", "-9.14");
            assertEquals("Padaria Nova", text(add, R.id.locationName));
            assertEquals("Rua Nova 5", text(add, R.id.taskLocationRoad));
            assertEquals("1200-195", text(add, R.id.locationPostalCode));
            assertEquals("Lisboa", text(add, R.id.taskLocationRegion));
            assertEquals("Portugal", text(add, R.id.taskLocationCountry));
            save(add);
        });

        Map<String, Object> added = last(server.collection("locations"));
        assertEquals("Padaria Nova", added.get("name"));
        assertEquals("Rua Nova 5", added.get("location_road"));
        assertEquals("1200-195", added.get("postal_code"));
        assertEquals("+351210000099", added.get("phone"));
        // The latitude is typed as the text "38.71" but is stored as the number 38.71.
        assertEquals(38.71, added.get("location_latitude"));
        // The type is stored as a nested map, so its id is read from inside that map.
        assertEquals(2L, ((Map<?, ?>) added.get("location_type")).get("id"));
        // Browsing, the list stays open and is loaded again.
        assertFalse(locations.isFinishing());
        // This compares references, so it only passes once the list sets a different adapter
        // object after the save.
        waitFor(() -> list.getAdapter() != firstAdapter);
    }

    @Test
    public void aLocationAddedWhilePickingGoesToTheNewTask() {
        signIn("ana.silva@example.com", "ana-pass-1");
        // The task screen is built directly, so the location list is the screen it starts, not one
        // opened from the main menu.
        AddTaskActivity task = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        click(task.findViewById(R.id.changeTaskLocationButton));
        answer(task, LocationsList.class, locations -> {
            ((Toolbar) locations.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionLocationAdd, 0);
            answer(locations, AddLocationActivity.class, add -> {
                click(add.findViewById(R.id.changeLocationTypeButton));
                answer(add, LocationTypesActivity.class, s -> tapRow(s.findViewById(R.id.listView), 0));
                // Empty strings fill the remaining fields, because typePlace needs one value for
                // each EditText on the place screen.
                typePlace(add, "Quinta do Vale", "Estrada do Vale 1", "", "", "", "", "");
                save(add);
            });
        });
        // The new location comes back through the location list to the task screen and fills its
        // location name.
        assertEquals("Quinta do Vale", text(task, R.id.taskLocationName));
        assertEquals("Quinta do Vale", last(server.collection("locations")).get("name"));
    }

    @Test
    public void refusesToSaveWithoutTypePlaceOrName() {
        signIn("ana.silva@example.com", "ana-pass-1");
        AddLocationActivity add = Robolectric.buildActivity(AddLocationActivity.class).setup().windowFocusChanged(true).get();
        int before = server.collection("locations").size();

        // No type has been picked yet, so the type check fails first, before the place and name
        // checks.
        save(add);
        assertEquals(add.getString(R.string.add_location_type_missing), lastMessage());
        click(add.findViewById(R.id.changeLocationTypeButton));
        answer(add, LocationTypesActivity.class, s -> tapRow(s.findViewById(R.id.listView), 0));

        save(add);
        assertEquals(add.getString(R.string.add_location_place_missing), lastMessage());
        // An address of two parts leaves the country empty.
        typePlace(add, "Loja", "Rua Curta 2", "Sintra", "", "", "", "");
        assertEquals("Rua Curta 2", text(add, R.id.taskLocationRoad));
        assertEquals("Sintra", text(add, R.id.taskLocationRegion));
        assertEquals("", text(add, R.id.taskLocationCountry));

        ((EditText) add.findViewById(R.id.locationName)).setText("");
        save(add);
        assertEquals(add.getString(R.string.add_location_name_missing), lastMessage());
        // None of the three refused saves added a record.
        assertEquals(before, server.collection("locations").size());
    }

    /** Types the place's name, road, postal code and city, country, phone, latitude and longitude. */
    private static void typePlace(AddLocationActivity add, String... values) {
        // The address button starts the place entry screen that the answer below works on.
        click(add.findViewById(R.id.changeLocationAddressButton));
        answer(add, PlaceEntryActivity.class, place -> {
            List<View> views = new ArrayList<>();
            // Views are collected parent before children, in layout order, so EditTexts receive
            // the values in the order they appear.
            collect(place.getWindow().getDecorView(), views);
            List<Button> buttons = new ArrayList<>();
            int field = 0;
            for (View view : views) {
                // Each EditText takes the next value, so a screen with more EditTexts than values
                // throws ArrayIndexOutOfBoundsException.
                if (view instanceof EditText) ((EditText) view).setText(values[field++]);
                else if (view instanceof Button) buttons.add((Button) view);
            }
            // The second Button in layout order is pressed, and the tests rely on this returning
            // the typed place to the add screen.
            buttons.get(1).performClick();
        });
    }

    /**
     * This is a recursive pre-order walk that adds the view itself, then each child subtree from
     * index 0 upward.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.saveAction, 0);
    }

    /**
     * Returns the most recently appended record; an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static Map<String, Object> last(List<Map<String, Object>> records) {
        return records.get(records.size() - 1);
    }
}
