/*
 * Builds a new task through the add-task screen, setting each field through its own picker screen,
 * and checks what the server receives: the task fields, then the skill, capacity, material and
 * attachment rows, matched to the task by resource URI prefix. It also checks which message each
 * too-early save shows, and that counter rows keep their own values when a row view is reused.
 * Pickers are driven through answer, which passes the started screen to a lambda and returns it,
 * so a nested picker is reached by calling answer inside answer. saveIn and choose idle the main
 * looper so each step has been handled before the next assertion.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.AttachmentsActivity;
import com.zalrafen.driviantasks.activities.CapacitiesActivity;
import com.zalrafen.driviantasks.activities.EvidencesActivity;
import com.zalrafen.driviantasks.activities.GroupsActivity;
import com.zalrafen.driviantasks.activities.LocationsList;
import com.zalrafen.driviantasks.activities.MaterialsList;
import com.zalrafen.driviantasks.activities.SkillsActivity;
import com.zalrafen.driviantasks.activities.TaskTypesActivity;
import com.zalrafen.driviantasks.activities.UsersList;
import com.zalrafen.driviantasks.api.task.Skill;
import com.zalrafen.driviantasks.api.task.TaskGroup;
import com.zalrafen.driviantasks.api.user.User;

import droidninja.filepicker.DocumentPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddTaskActivityTest extends StandInTestBase {

    @Test
    public void savesATaskWithEveryPickerThenClosesOnce() throws Exception {
        AddTaskActivity add = openAddTask();

        click(add.findViewById(R.id.changeTaskTypeButton));
        // Row 1 of the task types list is, per the assertions, the type with id 2 and a 3600 s
        // duration, which shows as 1h 00min.
        answer(add, TaskTypesActivity.class, s -> tapRow(s.findViewById(R.id.listView), 1));
        // The seeded "Maintenance" type takes 3600 s.
        assertEquals("Maintenance", text(add, R.id.taskType));
        assertEquals("1h 00min", text(add, R.id.taskDuration));

        click(add.findViewById(R.id.taskUser));
        // The users picker returns the chosen User under selectedUser, so the expected name is
        // read from the result rather than written into the test.
        User user = (User) shadowOf(answer(add, UsersList.class, s -> tapRow(s.findViewById(R.id.listView), 1)))
                .getResultIntent().getSerializableExtra("selectedUser");
        assertEquals(user.getName(), text(add, R.id.taskUser));

        click(add.findViewById(R.id.changeTaskGroupButton));
        TaskGroup group = (TaskGroup) shadowOf(answer(add, GroupsActivity.class, s -> tapRow(s.findViewById(R.id.listView), 1)))
                .getResultIntent().getSerializableExtra("selectedGroup");
        assertEquals(group.getName(), text(add, R.id.taskGroup));

        click(add.findViewById(R.id.changeTaskSkillsButton));
        // Tapping row 1 checks one skill, and saving returns the whole list under selectedSkills;
        // element 1 is the skill whose row was tapped.
        Skill skill = ((List<Skill>) shadowOf(answer(add, SkillsActivity.class, s -> {
            tapRow(s.findViewById(R.id.list), 1);
            saveIn(s);
        })).getResultIntent().getSerializableExtra("selectedSkills")).get(1);

        click(add.findViewById(R.id.changeTaskLocationButton));
        answer(add, LocationsList.class, s -> tapRow(s.findViewById(R.id.listView), 0));
        assertEquals("Mercado Central", text(add, R.id.taskLocationName));

        // Tomorrow at 09:00:00.000 local time; zeroing seconds and milliseconds lets the
        // whole-second value sent to the server be compared exactly.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        click(add.findViewById(R.id.timeWindowStart));
        // The date and time dialog is found by a fragment tag equal to this string resource, so
        // the start and end pickers are told apart by scheduled_date and end.
        choose(add, R.string.scheduled_date, start, 9, 0);
        click(add.findViewById(R.id.timeWindowEnd));
        // Same day at 11:00, two hours after the start, which is what scheduled_end_datetime is
        // checked against below.
        choose(add, R.string.end, start, 11, 0);

        click(add.findViewById(R.id.changeTaskDurationButton));
        TimePickerDialog duration = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 1 h 30 min here becomes a service_time of 1×3600 + 30×60 = 5400 s on the posted task.
        duration.updateTime(1, 30);
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1h 30min", text(add, R.id.taskDuration));

        click(add.findViewById(R.id.changeTaskDescriptionButton));
        answer(add, EditTaskDescriptionActivity.class, s -> {
            ((EditText) s.findViewById(R.id.descriptionEditText)).setText("Service the cold room");
            ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionSend, 0);
        });
        assertEquals("Service the cold room", text(add, R.id.taskDescription));

        click(add.findViewById(R.id.changeTaskEvidencesButton));
        answer(add, EvidencesActivity.class, s -> {
            // Row 0 of the evidences list is tapped twice, giving the 2 checked in
            // has_photos_evidences below.
            plus(s.findViewById(R.id.listView), 0, 2);
            saveIn(s);
        });
        assertEquals("2", text(add, R.id.hasPhotoEvidences));

        click(add.findViewById(R.id.changeTaskCapacitiesButton));
        answer(add, CapacitiesActivity.class, s -> {
            plus(s.findViewById(R.id.listView), 0, 3);
            saveIn(s);
        });

        click(add.findViewById(R.id.changeTaskMaterialsButton));
        answer(add, TaskMaterialsList.class, s -> {
            ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionAdd, 0);
            // The material form opens one more list: its row 0 starts MaterialsList, and its row 1
            // counter is tapped twice for an estimated_amount of 2.
            answer(s, AddTaskMaterial.class, m -> {
                tapRow(m.findViewById(R.id.list), 0);
                answer(m, MaterialsList.class, l -> tapRow(l.findViewById(R.id.listView), 0));
                plus(m.findViewById(R.id.list), 1, 2);
                saveIn(m);
            });
            // The materials list has no save step here; it is left through the toolbar's
            // navigation button.
            clickNavigation(s);
        });

        // A real file on disk is picked so the posted attachment row can be checked against its
        // file name.
        File note = File.createTempFile("note", ".txt");
        Files.writeString(note.toPath(), "Cold room checklist");
        // Robolectric denies permissions until they are granted, so reading the picked file needs
        // this grant first.
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(add.findViewById(R.id.changeTaskAttachmentsButton));
        answer(add, AttachmentsActivity.class, s -> {
            ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionAdd, 0);
            answer(s, DocumentPickerActivity.class, p -> {
                // The document picker's own started intent is answered with the file's URI, as a
                // file chooser would answer it.
                Intent open = shadowOf(p).getNextStartedActivity();
                shadowOf(p).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
            });
            click(s.findViewById(R.id.buttonSave));
        });

        // Counted just before saving so that, since new rows are appended, the new task sits at
        // this index afterwards.
        int tasksBefore = server.collection("tasks").size();
        saveIn(add);
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.task_created), ShadowToast.getTextOfLatestToast());
        assertEquals(tasksBefore + 1, server.collection("tasks").size());

        Map<String, Object> task = server.collection("tasks").get(tasksBefore);
        String uri = (String) task.get("resource_uri");
        assertEquals(2L, ((Map<?, ?>) task.get("type")).get("id"));
        assertEquals((long) user.getServerId(), ((Map<?, ?>) task.get("user")).get("id"));
        assertEquals(group.getName(), ((Map<?, ?>) task.get("group")).get("name"));
        assertEquals("Mercado Central", ((Map<?, ?>) task.get("location")).get("name"));
        // Seconds since the epoch: the 09:00 start, and the end as start plus 2 × 3600 = 7200 s.
        assertEquals(start.getTimeInMillis() / 1000, task.get("scheduled_start_datetime"));
        assertEquals(start.getTimeInMillis() / 1000 + 2 * 3600, task.get("scheduled_end_datetime"));
        assertEquals(5400L, task.get("service_time"));
        assertEquals("Service the cold room", task.get("description"));
        assertEquals(2L, task.get("has_photos_evidences"));
        assertEquals(2L, task.get("current_status"));

        // Only the checked skill is posted; capacities, materials and the file follow the task.
        waitFor(() -> rowsOf("tasks/attachments", uri).size() == 1);
        List<Map<String, Object>> skills = rowsOf("tasks/skills", uri);
        assertEquals(1, skills.size());
        assertEquals(skill.getResourceUri(), skills.get(0).get("skill"));
        List<Map<String, Object>> capacities = rowsOf("tasks/capacities", uri);
        assertEquals(1, capacities.size());
        assertEquals(3L, capacities.get(0).get("volume"));
        List<Map<String, Object>> materials = rowsOf("tasks/materials", uri);
        assertEquals(1, materials.size());
        assertEquals(2L, materials.get(0).get("estimated_amount"));
        assertEquals(note.getName(), rowsOf("tasks/attachments", uri).get(0).get("name"));

        // The next new task starts without the last one's duration.
        AddTaskActivity next = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        assertEquals("0h 00min", text(next, R.id.taskDuration));
    }

    /**
     * Each save is stopped by the first missing piece in the order type, start, end, then an end
     * before the start; nothing is posted, so the task count stays the same.
     */
    @Test
    public void refusesToSaveWithoutTypeStartOrEndOrWithTheEndBeforeTheStart() {
        AddTaskActivity add = openAddTask();
        int tasksBefore = server.collection("tasks").size();

        saveIn(add);
        assertEquals(add.getString(R.string.add_task_type_missing), lastMessage());
        click(add.findViewById(R.id.changeTaskTypeButton));
        answer(add, TaskTypesActivity.class, s -> tapRow(s.findViewById(R.id.listView), 1));

        saveIn(add);
        assertEquals(add.getString(R.string.add_task_start_missing), lastMessage());
        // Opening the end picker before any start is set is refused with the same missing-start
        // message.
        click(add.findViewById(R.id.timeWindowEnd));
        assertEquals(add.getString(R.string.add_task_start_missing), lastMessage());

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        click(add.findViewById(R.id.timeWindowStart));
        choose(add, R.string.scheduled_date, start, 10, 0);
        saveIn(add);
        assertEquals(add.getString(R.string.add_task_end_missing), lastMessage());

        click(add.findViewById(R.id.timeWindowEnd));
        // 08:00 on the same day as the 10:00 start, so the end falls two hours before it.
        choose(add, R.string.end, start, 8, 0);
        saveIn(add);
        assertEquals(add.getString(R.string.add_task_end_before_start), lastMessage());

        assertEquals(tasksBefore, server.collection("tasks").size());
    }

    @Test
    public void countersKeepEachRowsCountWhenARowIsShownAgainAndTakeNoNumberTooLongForAnInt() {
        AddTaskActivity add = openAddTask();
        click(add.findViewById(R.id.changeTaskEvidencesButton));
        // The same steps run in both counter screens, and their results are read back as int
        // arrays under evidencesNumber and capacitiesVolumes.
        int[] evidences = shadowOf(answer(add, EvidencesActivity.class, AddTaskActivityTest::countInAReusedRow))
                .getResultIntent().getIntArrayExtra("evidencesNumber");
        click(add.findViewById(R.id.changeTaskCapacitiesButton));
        int[] volumes = shadowOf(answer(add, CapacitiesActivity.class, AddTaskActivityTest::countInAReusedRow))
                .getResultIntent().getIntArrayExtra("capacitiesVolumes");
        // Row 0 keeps the 2 from its taps although its view was reused for row 1, and row 1 stays
        // 0 because 99999999999 is above Integer.MAX_VALUE (2147483647) and is not taken.
        assertEquals(List.of(2, 0), List.of(evidences[0], evidences[1]));
        assertEquals(List.of(2, 0), List.of(volumes[0], volumes[1]));
    }

    /** Counts 2 in the first row, shows that row for the second, as a scroll does, types too long a number there and saves. */
    private static void countInAReusedRow(Activity counters) {
        ListView list = counters.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // getView with a null convertView builds a new row; passing that row back as the
        // convertView for position 1 copies the reuse a ListView does while scrolling.
        View row = list.getAdapter().getView(0, null, list);
        for (int i = 0; i < 2; i++) row.findViewById(R.id.plusButton).performClick();
        row = list.getAdapter().getView(1, row, list);
        ((EditText) row.findViewById(R.id.editText)).setText("99999999999");
        saveIn(counters);
    }

    /**
     * Every test starts signed in, with the add-task screen opened from the main menu.
     */
    private AddTaskActivity openAddTask() {
        signIn("ana.silva@example.com", "ana-pass-1");
        return openFromMainMenu(R.id.action_add_task, AddTaskActivity.class);
    }

    /**
     * The toolbar action is fired directly instead of through a view click, then the looper is
     * idled so the save's own checks and messages are done on return.
     */
    private static void saveIn(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.saveAction, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first ImageButton child of the toolbar is taken as the navigation button; when there is
     * none, nothing is clicked.
     */
    private static void clickNavigation(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
                return;
            }
        }
    }

    /** Taps the plus button of a counter row that many times. */
    private static void plus(ListView list, int row, int times) {
        // Waits until the adapter holds at least row + 1 items; the row view comes from the
        // adapter, not the ListView, so rows that are not on screen work as well.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        View view = list.getAdapter().getView(row, null, list);
        for (int i = 0; i < times; i++) view.findViewById(R.id.plusButton).performClick();
    }

    /** Sets the day of `day` and the given time in the open date and time picker, then taps OK. */
    private static void choose(AddTaskActivity add, int title, Calendar day, int hour, int minute) {
        // Idling first lets the dialog fragment added by the click be committed, so it can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        SwitchDateTimeDialogFragment picker = (SwitchDateTimeDialogFragment)
                add.getSupportFragmentManager().findFragmentByTag(add.getString(title));
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        View root = dialog.getWindow().getDecorView();
        // Calendar.MONTH counts from zero, as DatePicker.updateDate expects, so the value passes
        // straight through.
        find(root, DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(root, TimePicker.class);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when there is
     * none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<Map<String, Object>> rowsOf(String collection, String taskUri) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : server.collection(collection)) {
            // String.valueOf turns a missing resource_uri into the text null, so such a row is
            // compared as text instead of throwing.
            if (String.valueOf(row.get("resource_uri")).startsWith(taskUri)) rows.add(row);
        }
        return rows;
    }
}
