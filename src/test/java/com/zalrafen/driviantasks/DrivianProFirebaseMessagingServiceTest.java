package com.zalrafen.driviantasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class DrivianProFirebaseMessagingServiceTest extends StandInTestBase {

    @Test
    public void sendsTheTokenKeepsTasksInStepAndItsNotificationOpensMain() throws Exception {
        signIn("ana.silva@example.com", "ana-pass-1");
        waitFor(() -> Task.getTaskByID(2) != null);
        DrivianProFirebaseMessagingService service =
                Robolectric.buildService(DrivianProFirebaseMessagingService.class).create().get();

        service.onNewToken("token-17");
        waitFor(() -> "token-17".equals(record("users", 1).get("gcm_token")));

        service.onMessageReceived(message("TASK_DELETED", "2", "task"));
        assertNull(Task.getTaskByID(2));
        service.onMessageReceived(message("TASK_CREATED", "2", "action_add_task"));
        waitFor(() -> Task.getTaskByID(2) != null);
        assertEquals(record("tasks", 2).get("description"), Task.getTaskByID(2).getDescription());

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals(context.getString(R.string.action_add_task), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBodyKeyThisVersionLacksPostsTheNotificationWithoutText() {
        signIn("ana.silva@example.com", "ana-pass-1");
        DrivianProFirebaseMessagingService service =
                Robolectric.buildService(DrivianProFirebaseMessagingService.class).create().get();

        service.onMessageReceived(message("TASK_DELETED", "2", "task_reassigned_later_version"));

        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aTaskAnsweredAfterASignOutIsNotStored() {
        signIn("ana.silva@example.com", "ana-pass-1");
        DrivianProFirebaseMessagingService service =
                Robolectric.buildService(DrivianProFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("TASK_DELETED", "2", "task"));

        // The task is updated again, and the user signs out before the app has fetched it.
        service.onMessageReceived(message("TASK_UPDATED", "2", "task"));
        Utils.removeUser(context);
        waitFor(() -> answers("/tasks/2/") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Task.getTaskByID(2));
    }

    /** A message as Firebase hands it over: a notification whose body names a string, and data. */
    private static RemoteMessage message(String type, String id, String bodyKey) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body_loc_key", bodyKey);
        bundle.putString("type", type);
        bundle.putString("id", id);
        return new RemoteMessage(bundle);
    }
}
