package com.zalrafen.driviantasks.api.task;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskStatusRequestTest extends StandInTestBase {

    /** An upload pass logs "Start 1" under "Status" when it begins and "Failure" when it is refused. */
    private static long logged(String message) {
        // This counts every matching line logged so far, including passes run during sign-in,
        // hence the baseline taken before the upload.
        return ShadowLog.getLogsForTag("Status").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void aQueueTheServerRefusesWithoutABadTaskLinkIsNotPostedAgain() throws InterruptedException {
        signIn("bruno.costa@example.com", "bruno-pass-2");
        waitFor(() -> Task.getTaskByID(1000) != null);
        // A status the server refuses for its code, not for its task link: nothing is dropped.
        new TaskStatusRequest(new TaskStatus(Task.getTaskByID(1000).getResourceUri(), "", 7, null)).save();
        // Baseline of earlier passes, so the check below counts only the pass started here.
        long passes = logged("Start 1");

        TaskStatusRequest.uploadTaskStatusRequests(context);
        waitFor(() -> logged("Failure") > 0);
        // About one second of main-looper idling, 50 × 20 ms, gives any retry the time to show up;
        // the check below proves none ran.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(passes + 1, logged("Start 1"));
        // The refused request stays queued, not dropped.
        assertEquals(1, TaskStatusRequest.count(TaskStatusRequest.class));
        // The server's task 1000 still has its seeded status 2, so the refused status was never
        // applied.
        assertEquals(2L, server.collection("tasks").stream().filter(t -> t.get("id").equals(1000L)).findFirst().orElseThrow().get("current_status"));
    }
}
