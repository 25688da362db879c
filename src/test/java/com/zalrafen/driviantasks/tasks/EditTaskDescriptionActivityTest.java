package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.UpdateTaskRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTaskDescriptionActivityTest extends StandInTestBase {

    /**
     * The prefill assert is what lets a second call check the first one: the editor must start
     * from the description that the task screen holds after the earlier result.
     */
    private static EditTaskDescriptionActivity edit(TaskActivity task, String text) {
        shadowOf(task).clickMenuItem(R.id.actionEditDescription);
        EditTaskDescriptionActivity editor = next(task, EditTaskDescriptionActivity.class);
        EditText field = editor.findViewById(R.id.descriptionEditText);
        assertEquals(task.getTask().getDescription(), field.getText().toString());
        field.setText(text);
        tapMenu(editor, R.id.actionSend);
        giveResult(task, editor);
        return editor;
    }

    private Object descriptionOnServer() {
        // Long.valueOf is needed because Long.equals is false for an Integer, so only a record
        // whose id is stored as a Long 1100 matches; orElseThrow fails the test if there is none.
        return server.collection("tasks").stream().filter(t -> Long.valueOf(1100).equals(t.get("id")))
                .findFirst().orElseThrow().get("description");
    }

    @Test
    public void editsTheDescriptionOfTheTaskOnTheServer() {
        TaskActivity task = openTask(1100);
        edit(task, "Deliver frozen goods, collect 6 crates");

        assertEquals("Deliver frozen goods, collect 6 crates", descriptionOnServer());
        assertEquals("Deliver frozen goods, collect 6 crates", Task.getTaskByID(1100).getDescription());
        assertEquals("Deliver frozen goods, collect 6 crates", task.getTask().getDescription());
        // Opening the editor again shows the new text (edit checks it).
        edit(task, "Deliver frozen goods");
        assertEquals("Deliver frozen goods", descriptionOnServer());
    }

    @Test
    public void withTheServerDownTheChangeIsKeptAndQueued() {
        TaskActivity task = openTask(1100);
        // Stopping the server before the edit makes the send fail, which is the case where the
        // text must be kept locally.
        server.stop();

        edit(task, "Collect the crates first");

        assertEquals("Collect the crates first", task.getTask().getDescription());
        assertEquals("Collect the crates first", Task.getTaskByID(1100).getDescription());
        // Exactly one queued request holds task 1100 and the new text, so the failed send is
        // stored once and not repeated.
        assertEquals(1, Select.from(UpdateTaskRequest.class).where(Condition.prop("task_id").eq(1100),
                Condition.prop("description").eq("Collect the crates first")).count());
        // The server still has the seeded description, so nothing reached it.
        assertEquals("Deliver frozen goods and collect the empty crates", descriptionOnServer());
    }
}
