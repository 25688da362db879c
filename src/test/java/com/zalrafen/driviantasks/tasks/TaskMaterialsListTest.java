/*
 * Robolectric tests of task 1100's materials list and the AddTaskMaterial screen it opens. An add
 * or edit goes through openAdd or a row tap, optionally pick from MaterialsList, changeAndSave,
 * then giveResultAndReload. Each step is then checked against the list's texts and against the
 * matching tasks/materials record on the server. A second test covers the write-permission gate
 * and the dialog shown when no material is picked. A third opens the list with no task, as for a
 * task being created, and checks that a refresh keeps the added material and that back returns it.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.MaterialsList;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.user.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskMaterialsListTest extends StandInTestBase {

    /**
     * The Add menu item is tapped and the AddTaskMaterial activity it started is returned.
     */
    private static AddTaskMaterial openAdd(TaskMaterialsList materials) {
        tapMenu(materials, R.id.actionAdd);
        return next(materials, AddTaskMaterial.class);
    }

    /**
     * The first material of task 1100 with that name, or null when none matches, in which case a
     * caller's get throws NullPointerException.
     */
    private Map<String, Object> onServer(String name) {
        return server.collection("tasks/materials").stream()
                .filter(m -> String.valueOf(m.get("resource_uri")).contains("/tasks/1100/") && name.equals(m.get("name")))
                .findFirst().orElse(null);
    }

    @Test
    public void addsMaterialsSummingOnTheTaskRowAndChangesTheUsedAmount() {
        TaskMaterialsList materials = openSummary(openTask(1100), R.id.materialInfoFragment, TaskMaterialsList.class);
        ListView list = materials.findViewById(R.id.listView);
        // Each row contributes its name and then its amounts, with the used amount first.
        assertEquals(List.of("Stretch film", "1/4"), texts(list));

        // Picked from the catalog again: the task's own row (another id) gets the sum.
        AddTaskMaterial add = openAdd(materials);
        pick(add, MaterialsList.class, "Stretch film");
        changeAndSave(add, 2);
        giveResultAndReload(materials, add, list);
        // The used amount was 1 and 2 more were added, giving 3.
        assertEquals(List.of("Stretch film", "3/4"), texts(list));
        assertEquals(3L, onServer("Stretch film").get("used_amount"));

        add = openAdd(materials);
        pick(add, MaterialsList.class, "Packing tape");
        changeAndSave(add, 1);
        giveResultAndReload(materials, add, list);
        // A new material starts a separate row with used 1 and 0 as its second figure.
        assertEquals(List.of("Stretch film", "3/4", "Packing tape", "1/0"), texts(list));

        // Tapping the first row opens the editor for Stretch film instead of an empty add form.
        clickRow(list, 0);
        AddTaskMaterial edit = next(materials, AddTaskMaterial.class);
        // One step down from 3 leaves 2, both on the row and on the server.
        changeAndSave(edit, -1);
        giveResultAndReload(materials, edit, list);
        assertEquals(List.of("Stretch film", "2/4", "Packing tape", "1/0"), texts(list));
        assertEquals(2L, onServer("Stretch film").get("used_amount"));
    }

    @Test
    public void addingNeedsTheMaterialsWritePermissionAndAMaterial() {
        TaskMaterialsList materials = openSummary(openTask(1100), R.id.materialInfoFragment, TaskMaterialsList.class);
        // The permission row for the MATERIALS module is changed and saved locally, so later
        // checks read it.
        Permission write = Select.from(Permission.class).where(Condition.prop("module_label").eq("MATERIALS")).first();
        write.setHasWritePermissions(false);
        write.save();
        // Without write permission, neither the Add item nor a row tap may start an activity; a
        // dialog with the permissions text appears instead.
        tapMenu(materials, R.id.actionAdd);
        clickRow(materials.findViewById(R.id.listView), 0);
        assertNull(shadowOf(materials).getNextStartedActivity());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(materials.getString(R.string.permissions_description), dialog.getContentView().getText().toString());

        write.setHasWritePermissions(true);
        write.save();
        AddTaskMaterial add = openAdd(materials);
        // Nothing was picked, so saving is refused: the dialog asks for a material, the screen
        // stays open and the server still holds 1.
        changeAndSave(add, 1);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.material_required), dialog.getContentView().getText().toString());
        assertFalse(add.isFinishing());
        assertEquals(1L, onServer("Stretch film").get("used_amount"));
    }

    @Test
    public void withNoTaskARefreshKeepsTheAddedMaterialAndBackHandsItBack() {
        signIn("ana.silva@example.com", "ana-pass-1");
        // As AddTaskActivity opens it: the materials of the task being created, no task id.
        Intent intent = new Intent(context, TaskMaterialsList.class).putExtra("materials", new ArrayList<Material>());
        TaskMaterialsList materials = Robolectric.buildActivity(TaskMaterialsList.class, intent).setup().get();
        ListView list = materials.findViewById(R.id.listView);
        AddTaskMaterial add = openAdd(materials);
        pick(add, MaterialsList.class, "Stretch film");
        changeAndSave(add, 2);
        giveResultAndReload(materials, add, list);

        // After the pull, the row keeps the added material and shows only the figure 2, and the
        // spinner has stopped.
        SwipeRefreshLayout swipe = pullToRefresh(materials);
        assertEquals(List.of("Stretch film", "2"), texts(list));
        assertFalse(swipe.isRefreshing());
        // Back finishes with RESULT_OK and puts the current materials in the "materials" extra as
        // a Serializable list.
        materials.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(materials).getResultCode());
        @SuppressWarnings("unchecked")
        List<Material> back = (List<Material>) shadowOf(materials).getResultIntent().getSerializableExtra("materials");
        assertEquals("Stretch film 2", back.get(0).getName() + " " + back.get(0).getEstimated_amount());
    }
}
