/*
 * Signs in, waits until task 1 is stored, then opens the task screen with only its id as the
 * "task" extra. It checks that the screen loaded that stored task: its server id, the toolbar
 * title taken from the type name, and the location name in the location summary.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest extends StandInTestBase {

    @Test
    public void opensTheStoredTaskGivenByItsId() {
        signIn("ana.silva@example.com", "ana-pass-1");
        // The sign-in stores the tasks in the background, so the screen is opened only once task 1
        // is there.
        waitFor(() -> Task.getTaskByID(1) != null);
        Task stored = Task.getTaskByID(1);

        Intent intent = new Intent(context, TaskActivity.class).putExtra("task", 1);
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();

        assertEquals(1, activity.getTask().getServerId());
        assertEquals(stored.getTypeName(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        TextView locationName = activity.findViewById(R.id.locationInfoFragment).findViewById(R.id.name);
        assertEquals(stored.getLocation().getName(), locationName.getText().toString());
    }
}
