package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Metrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Task detail (jobs 21 to 23): TaskActivity opened from a row of the Tasks page, as Bruno's plan
 * of today lists the seeded tasks 1000 (with all the summaries), 1001 and 1002 (not accepted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class TaskDetailTest extends StandInTestBase {

    @Test
    public void theSummariesShowTheTasksOwnData() {
        TaskActivity activity = openTask(openTasksPage(), 1000);
        // The summaries load in the background, so the test waits for the values of the four that
        // load last.
        waitFor(() -> texts(activity.findViewById(R.id.attachmentsFragment)).contains("2")
                && texts(activity.findViewById(R.id.materialInfoFragment)).contains("4/10")
                && texts(activity.findViewById(R.id.productInfoFragment)).contains("40.0 l") && texts(activity.findViewById(R.id.capacitiesInfoFragment)).contains("80.0 KG"));

        assertTrue(texts(activity.findViewById(R.id.locationInfoFragment)).containsAll(
                List.of("Padaria Estrela", "Rua da Estrela 5", "Lisboa", "Portugal", "+351210001000")));
        assertTrue(texts(activity.findViewById(R.id.evidencesFragment)).containsAll(List.of("0/1", "1/1")));
        assertTrue(texts(activity.findViewById(R.id.materialInfoFragment)).containsAll(List.of("Cable ties", "4/10", "Replacement filter", "2/1")));
        assertTrue(texts(activity.findViewById(R.id.productInfoFragment)).containsAll(List.of("Bottled water", "40.0 l", "Fresh bread", "40.0 un")));
        assertTrue(texts(activity.findViewById(R.id.capacitiesInfoFragment)).containsAll(List.of("Pallet slots", "Fresh bread")));
        assertTrue(texts(activity.findViewById(R.id.checklistsInfoFragment)).contains("0/3"));
        assertTrue(texts(activity.findViewById(R.id.teamInfoFragment)).contains("1/2"));

        // A second load of the attachments replaces the count row instead of adding another.
        ViewGroup rows = activity.findViewById(R.id.attachmentsContainer);
        ViewGroup otherRows = activity.findViewById(R.id.noAttachmentsContainer);
        // Kept to tell when the second load has replaced the first row. Another row in the other
        // container also ends the wait.
        View first = rows.getChildAt(0);
        ((AttachmentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.attachmentsFragment)).initialize();
        waitFor(() -> rows.getChildAt(0) != first || otherRows.getChildCount() > 1);
        // "2" appears only once after the second load.
        assertEquals(1, Collections.frequency(texts(activity.findViewById(R.id.attachmentsFragment)), "2"));

        activity.findViewById(R.id.navigateButton).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination coordinates are written with six decimals.
        assertEquals("http://maps.google.com/maps?daddr=38.713100,-9.160600", maps.getDataString());
    }

    @Test
    public void summariesMarkedVisibleBeforeTheirViewIsMadeWaitForIt() {
        // Each summary is marked visible and then hidden before it has a view. The test fails if
        // either call throws.
        for (Fragment summary : List.of(new ChecklistsInfoFragment(), new MaterialInfoFragment(),
                new ProductInfoFragment(), new CapacitiesInfoFragment())) {
            summary.setUserVisibleHint(true);
            summary.setUserVisibleHint(false);
            assertFalse(summary.getUserVisibleHint());
        }
    }

    @Test
    public void summariesOutliveTheirScreenAndTheirStoredTask() {
        TaskActivity activity = openTask(1100);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The attachments come back after their summary was taken off the screen.
        AttachmentsFragment attachments = (AttachmentsFragment) fragments.findFragmentById(R.id.attachmentsFragment);
        // The load starts and the summary is removed at once. The 2000 ms wait lets the response
        // arrive while the summary is detached.
        attachments.initialize();
        fragments.beginTransaction().remove(attachments).commitNow();
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);

        // With the task no longer stored, the checklist summary shows no count each time it is redrawn.
        ChecklistsInfoFragment checklists = (ChecklistsInfoFragment) fragments.findFragmentById(R.id.checklistsInfoFragment);
        // Deleting the stored task makes the summary find no task. It is filled twice to show that
        // redrawing adds no second row.
        Task.getTaskByID(1100).delete();
        checklists.fillView();
        checklists.fillView();
        // Only the header and an empty count remain.
        assertEquals(List.of("Respostas", ""), texts(activity.findViewById(R.id.checklistsLinearLayout)));
    }

    @Test
    public void startArriveSuspendContinueAndCloseArePostedAndKept() {
        MainActivity main = openTasksPage();
        // Metrics must be stored before the completed count is taken as the baseline.
        waitFor(() -> !Metrics.listAll(Metrics.class).isEmpty());
        int completed = Metrics.getMetrics().getCompletedTasks();
        TaskActivity activity = openTask(main, 1000);

        click(activity.findViewById(R.id.startTaskAction));
        // The server's status codes seen in this test: 3 in progress, 4 suspended, 0 closed.
        waitFor(() -> record("tasks", 1000).get("current_status").equals(3L));
        assertEquals(Task.IN_PROGRESS, Task.getTaskByID(1000).getCurrentStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.arrivalAction).getVisibility());

        click(activity.findViewById(R.id.arrivalAction));
        waitFor(() -> !record("tasks", 1000).get("arrival_datetime").equals(0L));
        assertTrue(Task.getTaskByID(1000).getArrivalDatetime() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.arrivalAction).getVisibility());

        click(activity.findViewById(R.id.suspendAction));
        waitFor(() -> record("tasks", 1000).get("current_status").equals(4L));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continueTaskAction).getVisibility());

        click(activity.findViewById(R.id.continueTaskAction));
        waitFor(() -> record("tasks", 1000).get("current_status").equals(3L));

        // The checklist is left unanswered, so the task can only be closed as not completed.
        closeTask(activity);
        waitFor(() -> record("tasks", 1000).get("current_status").equals(0L) && Task.getTaskByID(1000).getCurrentStatus() == Task.CLOSED);
        // The close went through as not completed, because the checklist was unanswered.
        assertEquals(false, record("tasks", 1000).get("is_successfully_completed"));
        assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
        // Closing counts one more completed task, even though it was not completed successfully.
        assertEquals(completed + 1, Metrics.getMetrics().getCompletedTasks());
    }

    @Test
    public void withTheServerDownEachStatusIsQueuedAndKeptUntilItIsSent() throws IOException {
        MainActivity main = openTasksPage();
        TaskActivity activity = openTask(main, 1000);
        // The server goes out of reach: the app is pointed at a port where nothing listens.
        String url = System.getProperty("driviantasks.api.url");
        // Port 0 picks a free port. The socket closes at the end of the block, so nothing listens
        // there afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("driviantasks.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api");
        }
        // Dropped after each URL change, because the waits below rely on requests going to the new
        // address.
        APIService.removeInstance();

        // Starting it also suspends, and queues, the user's task that was in progress.
        click(activity.findViewById(R.id.startTaskAction));
        waitFor(() -> queuedStatuses(activity).size() == 1);
        click(activity.findViewById(R.id.arrivalAction));
        // The arrival is queued as a row of its own.
        waitFor(() -> TaskArrival.count(TaskArrival.class) == 1);
        click(activity.findViewById(R.id.suspendAction));
        waitFor(() -> queuedStatuses(activity).size() == 2);
        closeTask(activity);
        waitFor(() -> queuedStatuses(activity).size() == 3);
        // Oldest first: in progress, suspended, closed.
        assertEquals(List.of(Task.IN_PROGRESS, Task.SUSPENDED, Task.CLOSED), queuedStatuses(activity));

        // Back in reach, the server still has its older copy (assigned); the row opened again
        // keeps the local status while it is queued, and the queue is sent (the task screen is
        // shown once the uploads, which run in the background, are done).
        System.setProperty("driviantasks.api.url", url);
        APIService.removeInstance();
        // Opening the row again is what sends the queue.
        Intent reopening = tapRow(main, 1000);
        waitFor(() -> TaskStatusRequest.count(TaskStatusRequest.class) == 0);
        assertEquals(0L, record("tasks", 1000).get("current_status"));
        waitFor(() -> TaskArrival.count(TaskArrival.class) == 0);
        assertTrue(Task.getTaskByID(1000).getArrivalDatetime() > 0);
        // The server receives the arrival time recorded on the device.
        assertEquals(Task.getTaskByID(1000).getArrivalDatetime(), record("tasks", 1000).get("arrival_datetime"));
        TaskActivity reopened = Robolectric.buildActivity(TaskActivity.class, reopening).setup().get();
        assertEquals(Task.CLOSED, reopened.getTask().getCurrentStatus());
    }

    @Test
    public void acceptAndRefuseFromTheDetail() {
        MainActivity main = openTasksPage();
        TaskActivity accepting = openTask(main, 1001);
        assertEquals(View.VISIBLE, accepting.findViewById(R.id.isAcceptedLayout).getVisibility());
        accepting.findViewById(R.id.acceptButton).performClick();
        waitFor(() -> accepting.findViewById(R.id.isAcceptedLayout).getVisibility() == View.GONE);
        assertEquals(true, record("tasks", 1001).get("is_accepted"));
        assertTrue(Task.getTaskByID(1001).isAccepted());

        TaskActivity refusing = openTask(main, 1002);
        refusing.findViewById(R.id.cancelButton).performClick();
        waitFor(refusing::isFinishing);
        // Refusing clears the task's user on the server and deletes the task locally.
        assertNull(record("tasks", 1002).get("user"));
        assertNull(Task.getTaskByID(1002));
    }

    /** Signs Bruno in and opens the main screen on its Tasks page, once today's plan is listed. */
    private MainActivity openTasksPage() {
        signIn("bruno.costa@example.com", "bruno-pass-2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.changePagerTab(1);
        RecyclerView plan = main.findViewById(R.id.recyclerView);
        // At least one row for each of the three seeded tasks.
        waitFor(() -> plan.getAdapter() != null && plan.getChildCount() >= 3);
        return main;
    }

    /** Taps the plan's row of the task, and opens the TaskActivity that the row starts. */
    private static TaskActivity openTask(MainActivity main, int taskId) {
        return Robolectric.buildActivity(TaskActivity.class, tapRow(main, taskId)).setup().get();
    }

    /** Taps the plan's row of the task, and returns the TaskActivity intent that the row starts. */
    private static Intent tapRow(MainActivity main, int taskId) {
        RecyclerView plan = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < plan.getChildCount(); i++) {
            View row = plan.getChildAt(i);
            // The id is followed by a space, so task 1000 cannot match a row whose id only starts
            // with 1000.
            if (((TextView) row.findViewById(R.id.idTypeTextView)).getText().toString().startsWith(taskId + " ")) {
                row.performClick();
            }
        }
        // The main screen may have started the location gate before; the row's screen comes last.
        Intent[] next = new Intent[1];
        // Intents are taken off the queue until one for TaskActivity appears. Earlier ones are
        // dropped. The array lets the lambda keep the match.
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(TaskActivity.class.getName()));
        return next[0];
    }

    /** Closes the task through its dialog, which allows no "completed" close while items are open. */
    private static void closeTask(TaskActivity activity) {
        click(activity.findViewById(R.id.closeTaskAction));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.radioCompleted) != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // "Completed" is disabled while checklist items are open, so confirming closes the task as
        // not completed.
        assertFalse(dialog.findViewById(R.id.radioCompleted).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The statuses queued for the task on the screen, oldest first. */
    private static List<Integer> queuedStatuses(TaskActivity activity) {
        List<Integer> queued = new ArrayList<>();
        for (TaskStatusRequest request : Select.from(TaskStatusRequest.class)
                .where(Condition.prop("task").eq(activity.getTask().getResourceUri())).orderBy("timestamp").list()) {
            queued.add(request.getStatus());
        }
        return queued;
    }
}
