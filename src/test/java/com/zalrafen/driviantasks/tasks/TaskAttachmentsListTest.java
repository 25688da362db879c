/*
 * Opens the attachments list from the summary of task 1100 and compares its texts with the
 * attachment seeded on the server for that task. It then checks that tapping the row starts a view
 * intent for that attachment's url_authorization.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskAttachmentsListTest extends StandInTestBase {

    @Test
    public void listsTheTaskAttachmentsAndOpensOneByItsUrl() {
        TaskAttachmentsList attachments = openSummary(openTask(1100), R.id.attachmentsFragment, TaskAttachmentsList.class);
        ListView list = attachments.findViewById(R.id.listView);
        // The attachment is picked as the first one whose resource_uri holds the task's path. The
        // list is expected to show its description followed by one empty text.
        Map<String, Object> seeded = server.collection("tasks/attachments").stream()
                .filter(a -> String.valueOf(a.get("resource_uri")).contains("/tasks/1100/")).findFirst().orElseThrow();
        assertEquals(List.of(seeded.get("description"), ""), texts(list));

        clickRow(list, 0);
        Intent view = shadowOf(attachments).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(seeded.get("url_authorization"), view.getData().toString());
    }
}
