/*
 * Opens a task's checklist from the checklist summary of the task screen and checks how answers
 * are entered, posted and stored. openDetail signs in the second seeded user and opens the task
 * screen once that task is stored. openChecklist taps the summary, checks which screen it starts
 * and builds it, and save taps the toolbar's save action. The first test follows the answers to
 * the server's form, the local Item rows, the stored form and back to the summary. The second
 * checks that a recycled number row follows its new question, and the third saves an empty form.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The checklist of a task (job 24), opened from the checklist summary of TaskActivity. */
@RunWith(RobolectricTestRunner.class)
public class TaskChecklistsListTest extends StandInTestBase {

    @Test
    public void theAnswersArePostedAndStored() {
        TaskActivity detail = openDetail(1000);
        TaskChecklistsList checklist = openChecklist(detail);
        ListView list = checklist.findViewById(R.id.listView);
        // The rows follow the form's order, one per question.
        assertEquals(List.of("Seal intact?", "Crates delivered", "Receiver's remarks"), List.of(
                question(list, 0), question(list, 1), question(list, 2)));

        list.getChildAt(0).findViewById(R.id.yes).performClick();
        EditText number = list.getChildAt(1).findViewById(R.id.valueEditText);
        // Typing "." or clearing the field leaves "0" in it, and 0.0 is what is posted below for
        // this row.
        number.setText(".");
        assertEquals("0", number.getText().toString());
        number.setText("");
        assertEquals("0", number.getText().toString());
        list.getChildAt(2).findViewById(R.id.no).performClick();
        save(checklist);
        waitFor(checklist::isFinishing);

        // The server form is matched by the Long id 1000. Its items keep the question order, so
        // indexes 0 to 2 are the three answers.
        List<?> items = (List<?>) server.collection("forms").stream().filter(f -> f.get("id").equals(1000L))
                .findFirst().orElseThrow().get("items");
        assertEquals(true, ((Map<?, ?>) items.get(0)).get("checked"));
        assertEquals(0.0, ((Number) ((Map<?, ?>) items.get(1)).get("value")).doubleValue(), 0);
        assertEquals(false, ((Map<?, ?>) items.get(2)).get("checked"));
        // The same answers are stored locally in Item rows, found by the task's resource URI.
        List<Item> stored = Item.find(Item.class, "task_resource_uri = ?", detail.getTask().getResourceUri());
        assertEquals(Boolean.TRUE, stored.get(0).getChecked());
        assertEquals(0f, stored.get(1).getValue(), 0);
        assertEquals(Boolean.FALSE, stored.get(2).getChecked());
        assertEquals(2, Task.getTaskByID(1000).getForm().getValidItems());

        // Back on the task, its checklist summary counts the answers.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The count is the second child of the first row in the checklist summary.
        ViewGroup answers = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.checklistsLinearLayout)).getChildAt(0);
        assertEquals("3/3", ((TextView) answers.getChildAt(1)).getText().toString());
    }

    @Test
    public void aNumberRowDrawnAgainForAnotherQuestionShowsAndChangesOnlyThatOne() {
        TaskActivity detail = openDetail(1000);
        // An extra unanswered number question, saved for the same task before the screen opens,
        // becomes row 3.
        Item pallets = new Item();
        pallets.setQuestion("Pallets returned");
        pallets.setResourcetype("NumberQuestion");
        pallets.setTaskResourceUri(detail.getTask().getResourceUri());
        pallets.save();
        ListView list = openChecklist(detail).findViewById(R.id.listView);
        ListAdapter rows = list.getAdapter();
        // Rows are requested from the adapter directly, so row 1 is made fresh and then passed
        // back as the recycled view for row 3.
        View row = rows.getView(1, null, list);
        EditText number = row.findViewById(R.id.valueEditText);
        number.setText("4");

        // Scrolled off, the row is drawn again for the unanswered "Pallets returned".
        rows.getView(3, row, list);
        // The field must be cleared for the unanswered question. Typing 2 afterwards changes only
        // item 3, and item 1 keeps its 4.
        assertEquals("", number.getText().toString());
        number.setText("2");
        assertEquals(4f, ((Item) rows.getItem(1)).getValue(), 0);
        assertEquals(2f, ((Item) rows.getItem(3)).getValue(), 0);
    }

    @Test
    public void anEmptyFormClosesTheScreen() {
        TaskChecklistsList checklist = openChecklist(openDetail(1001));
        // Task 1001 has no checklist items, so the empty view is shown and save finishes the
        // screen at once.
        assertEquals(View.VISIBLE, checklist.findViewById(R.id.emptyView).getVisibility());
        save(checklist);
        assertTrue(checklist.isFinishing());
    }

    /** Bruno's task as TaskActivity shows it once the sign-in has stored today's tasks. */
    private TaskActivity openDetail(int taskId) {
        signIn("bruno.costa@example.com", "bruno-pass-2");
        waitFor(() -> Task.getTaskByID(taskId) != null);
        Intent intent = new Intent(context, TaskActivity.class).putExtra("task", taskId);
        return Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
    }

    private static TaskChecklistsList openChecklist(TaskActivity detail) {
        // The summary's click is handled on the main looper, so the looper is idled before the
        // started intent is read.
        detail.findViewById(R.id.checklistsInfoFragment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(detail).peekNextStartedActivity();
        assertEquals(TaskChecklistsList.class.getName(), intent.getComponent().getClassName());
        TaskChecklistsList checklist = Robolectric.buildActivity(TaskChecklistsList.class, intent).setup().get();
        // The looper is idled again so the rows are loaded and laid out before the tests read list
        // children by index.
        shadowOf(Looper.getMainLooper()).idle();
        return checklist;
    }

    private static void save(TaskChecklistsList checklist) {
        ((Toolbar) checklist.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.saveAction, 0);
    }

    private static String question(ListView list, int row) {
        // Only rows drawn on screen are children of the list, so this reads the question text of a
        // visible row.
        return ((TextView) list.getChildAt(row).findViewById(R.id.checklistName)).getText().toString();
    }
}
