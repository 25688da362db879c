package com.zalrafen.driviantasks.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.PicassoProvider;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.task.Task;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Opens the evidence screens of the seeded task 1200 (a photo with its image, a barcode and an NFC
 * tag already, more of each kind required) the way a user reaches them from the task's detail.
 */
abstract class EvidenceTestBase extends StandInTestBase {

    /**
     * The seeded task id that the waits and intents below use.
     */
    static final int TASK = 1200;

    /** A phone creates the manifest's providers at start; Robolectric only on first use. */
    @Before
    public void startPicasso() {
        // The authority is the app package followed by "com.squareup.picasso". Without this
        // provider, Picasso has no context when a screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.zalrafen.driviantasks.com.squareup.picasso");
    }

    /** Signs in, opens the task and taps its evidence summary; the stored photo is downloaded first. */
    TaskEvidencesList openEvidenceList() {
        signIn("ana.silva@example.com", "ana-pass-1");
        // The task is read again on every check. The list must not open before all three evidences
        // are stored and the photo has a local file.
        waitFor(() -> Task.getTaskByID(TASK) != null && Task.getTaskByID(TASK).getTaskEvidences().size() == 3
                && Task.getTaskByID(TASK).getTaskPhotoEvidences().get(0).getLocalPath() != null);
        Intent intent = new Intent(context, TaskActivity.class).putExtra("task", TASK);
        TaskActivity taskActivity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        // The click only posts its work, so the main looper is idled before the started intent is
        // read.
        taskActivity.findViewById(R.id.evidencesFragment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is built from the intent the task screen started, so its extras are the ones
        // the app put there.
        Intent list = shadowOf(taskActivity).getNextStartedActivity();
        return Robolectric.buildActivity(TaskEvidencesList.class, list).setup().get();
    }

    /** Taps the list's add action and opens the screen it starts. */
    static AddTaskEvidenceActivity openAddEvidence(TaskEvidencesList list) {
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionAdd, 0);
        // Consumes the started intent. It is null if the action started nothing.
        Intent add = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AddTaskEvidenceActivity.class, add).setup().get();
    }

    /** Taps a row of the activity's list and returns what it started, or null. */
    static Intent clickRow(Activity activity, int listId, int position) {
        ListView listView = activity.findViewById(listId);
        // getChildAt indexes the visible children, so the position matches the row only while the
        // list is not scrolled. The row id passed is the position.
        listView.performItemClick(listView.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the row started no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Intent started, Activity finished) {
        // The finished screen's result code and data reach the caller's onActivityResult, as on a
        // phone.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
