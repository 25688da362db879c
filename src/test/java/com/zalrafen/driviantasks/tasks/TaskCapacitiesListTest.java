/*
 * Tests a task's capacity list in two cases. In the first it belongs to stored task 1100, and each
 * edit is posted to the server. In the second it is opened with only a capacities extra and no
 * task, and the edit is handed back in the activity result. Every edit goes the same way: tap a
 * row, open AddTaskCapacity, pick a product if needed, change the volume and save, then give the
 * result back and reload the list. capacitiesOnServer turns each server capacity of task 1100 into
 * one string, so a whole list can be compared at once.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.ProductsList;
import com.zalrafen.driviantasks.api.task.TaskCapacity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TaskCapacitiesListTest extends StandInTestBase {

    private List<Object> capacitiesOnServer() {
        // The string is built by concatenation, so a missing product prints as null and a
        // whole-number volume as 0, as in "Pallet slots null 0".
        return server.collection("tasks/capacities").stream()
                .filter(c -> String.valueOf(c.get("resource_uri")).contains("/tasks/1100/"))
                .map(c -> c.get("capacity_name") + " " + c.get("product_name") + " " + c.get("volume")).collect(Collectors.toList());
    }

    @Test
    public void fillsACapacityWithAProductAndChangesAVolume() {
        TaskCapacitiesList capacities = openSummary(openTask(1100), R.id.capacitiesInfoFragment, TaskCapacitiesList.class);
        ListView list = capacities.findViewById(R.id.listView);
        // Each row gives three texts; the empty Pallet slots row shows dashes for its product and
        // volume.
        assertEquals(List.of("Refrigerated volume", "Frozen peas", "3.0 M3", "Pallet slots", "-", "-"), texts(list));

        clickRow(list, 1);
        AddTaskCapacity add = next(capacities, AddTaskCapacity.class);
        pick(add, ProductsList.class, "Fresh bread");
        // Worked numbers: the empty slot goes to 2.0 here, and below row 0 goes from 3.0 M3 to 4.0
        // M3 after a change of 1. The filled slot has an empty unit, hence the trailing space in
        // "2.0 ".
        changeAndSave(add, 2);
        giveResultAndReload(capacities, add, list);
        assertEquals(List.of("Refrigerated volume", "Frozen peas", "3.0 M3", "Pallet slots", "Fresh bread", "2.0 "), texts(list));

        clickRow(list, 0);
        AddTaskCapacity change = next(capacities, AddTaskCapacity.class);
        changeAndSave(change, 1);
        giveResultAndReload(capacities, change, list);
        assertEquals(List.of("Refrigerated volume", "Frozen peas", "4.0 M3", "Pallet slots", "Fresh bread", "2.0 "), texts(list));
        // Both edits reached the server: the new volume of the first capacity, and the product and
        // volume of the second.
        assertEquals(List.of("Refrigerated volume Frozen peas 4.0", "Pallet slots Fresh bread 2.0"), capacitiesOnServer());
    }

    /** As a task that is being created hands its capacities over: no task id. */
    private TaskCapacitiesList openWithNoTask(String productName, float volume) {
        signIn("ana.silva@example.com", "ana-pass-1");
        TaskCapacity pallets = new TaskCapacity();
        pallets.setCapacity(2);
        pallets.setCapacityName("Pallet slots");
        pallets.setProductName(productName);
        pallets.setVolume(volume);
        // The single capacity is copied into an ArrayList because putExtra needs a Serializable
        // static type, which List is not. No "task" extra is put, so the list has no task to post
        // to.
        Intent intent = new Intent(context, TaskCapacitiesList.class).putExtra("capacities", new ArrayList<>(List.of(pallets)));
        return Robolectric.buildActivity(TaskCapacitiesList.class, intent).setup().get();
    }

    @Test
    public void withNoTaskTheFilledCapacityGoesBackToTheList() {
        // A null product and a volume of 0 give an empty slot to fill.
        TaskCapacitiesList capacities = openWithNoTask(null, 0);
        ListView list = capacities.findViewById(R.id.listView);

        clickRow(list, 0);
        AddTaskCapacity add = next(capacities, AddTaskCapacity.class);
        pick(add, ProductsList.class, "Fresh bread");
        changeAndSave(add, 3);
        giveResultAndReload(capacities, add, list);
        assertEquals(List.of("Pallet slots", "Fresh bread", "3.0 "), texts(list));
        // A refresh keeps the edit and ends.
        SwipeRefreshLayout swipe = pullToRefresh(capacities);
        assertEquals(List.of("Pallet slots", "Fresh bread", "3.0 "), texts(list));
        assertFalse(swipe.isRefreshing());

        Toolbar toolbar = capacities.findViewById(R.id.toolbar);
        // The up arrow is found as the toolbar's ImageButton child rather than by id. Clicking it
        // must finish with RESULT_OK and the edited list.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capacities).getResultCode());
        @SuppressWarnings("unchecked")
        TaskCapacity back = ((ArrayList<TaskCapacity>) shadowOf(capacities).getResultIntent().getSerializableExtra("capacities")).get(0);
        assertEquals("Fresh bread 3.0", back.getProductName() + " " + back.getVolume());
        // Task 1100's capacities on the server are untouched, because with no task the edit only
        // travels back in the result.
        assertEquals(List.of("Refrigerated volume Frozen peas 3.0", "Pallet slots null 0"), capacitiesOnServer());
    }

    @Test
    public void withNoTaskMinusStopsAtZeroAndBackHandsTheEditBack() {
        // Starting from 2.5, a change of -3 would go below zero. The screen stays open and shows
        // the message. The next change of 1 gives 1.0, so the volume stopped at 0 rather than at
        // -0.5.
        TaskCapacitiesList capacities = openWithNoTask("Frozen peas", 2.5f);
        ListView list = capacities.findViewById(R.id.listView);
        clickRow(list, 0);
        AddTaskCapacity add = next(capacities, AddTaskCapacity.class);
        changeAndSave(add, -3);
        assertEquals("Quantidade n\u00e3o pode ser 0", lastMessage());
        assertFalse(add.isFinishing());
        changeAndSave(add, 1);
        giveResultAndReload(capacities, add, list);

        // The back key hands the edit back the same way as the up arrow, with RESULT_OK.
        capacities.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(capacities).getResultCode());
        @SuppressWarnings("unchecked")
        TaskCapacity back = ((ArrayList<TaskCapacity>) shadowOf(capacities).getResultIntent().getSerializableExtra("capacities")).get(0);
        assertEquals(1.0f, back.getVolume(), 0);
    }
}
