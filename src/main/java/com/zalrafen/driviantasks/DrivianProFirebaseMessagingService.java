/*
 * Receives Firebase Cloud Messaging events and keeps the signed-in user's local tasks in step with
 * the server. A new registration token goes to Utils.sendRegistrationToServer. Messages are
 * ignored while no user is signed in. Otherwise a notification payload becomes a system
 * notification with text from a localized string resource, and the data payload's "type" and "id"
 * fields drive a sync. Deletion types remove the stored task with its linked records, while create
 * and update types fetch the task from the API and save it under the user's organization.
 */
package com.zalrafen.driviantasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DrivianProFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "DrivianProFirebaseMessagingService";
    /**
     * The same id both creates the channel and is passed to the builder, so the two must match for
     * the notification to appear on Android 8 and later.
     */
    private static final String CHANNEL_ID = "task_messages";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Utils.sendRegistrationToServer(token,this);
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String,String> data = remoteMessage.getData();
        String msgType = data.get("type");
        String id = data.get("id");
        // The user check comes before any side effect, so a signed-out device neither shows the
        // notification nor touches the local store.
        if (User.getCurrentUser(getBaseContext()) == null) return;

        if (notification != null) {
            String message = "";
            if (notification.getBodyLocalizationKey() != null) {
                // The body key names a string resource in this package; its format argument is the
                // "id" data field, which may be null. A key this version lacks leaves the text empty.
                int resId = getResources().getIdentifier(notification.getBodyLocalizationKey(), "string", getPackageName());
                if (resId != 0) message = getResources().getString(resId, id);
            }
            // The notification is posted even when the message is empty, whether because the
            // payload has no body key or because no matching resource exists.
            sendDefaultNotification(this, message, data);
        }


        if (msgType != null) {
            // An old-owner update is handled exactly like a deletion, so the local copy is removed
            // instead of refreshed.
            if (msgType.equals("TASK_DELETED") || msgType.equals("TASK_UPDATED_OLD_OWNER")) {
                // For these types "id" must be a decimal integer, since parseInt rejects null or
                // other text; a task not stored locally is skipped.
                final Task task = Task.getTaskByID(Integer.parseInt(id));
                if (task != null) {
                    // Linked records go before the task itself: status requests and evidences
                    // match on the task's resource URI, the arrival on its server id.
                    Iterator<TaskStatusRequest> taskUpdates = Select.from(TaskStatusRequest.class).where(Condition.prop("task").eq(task.getResourceUri())).iterator();
                    while (taskUpdates.hasNext()) {
                        taskUpdates.next().delete();
                    }

                    Iterator<Evidence> taskEvidences = Select.from(Evidence.class).where(Condition.prop("task").eq(task.getResourceUri())).iterator();
                    while (taskEvidences.hasNext()) {
                        taskEvidences.next().delete();
                    }

                    // Only the first matching arrival is deleted.
                    TaskArrival arrival = Select.from(TaskArrival.class).where(Condition.prop("task_id").eq(task.getServerId())).first();
                    if (arrival != null) arrival.delete();

                    task.delete();
                }

            } else if (msgType.equals("TASK_CREATED") || msgType.equals("TASK_UPDATED") || msgType.equals("TASK_UPDATED_NEW_OWNER")) {
                Map<String,String> params = new HashMap<>();
                params.put("fields",Task.getFields());
                // The fetch is asynchronous, so this method returns before the task is saved.
                APIService.getInstance(getBaseContext()).getTask(id, params,new Callback<Task>() {
                    @Override
                    public void success(Task task, Response response) {
                        // The user is read again because the callback runs later and sign-in state
                        // may have changed; after a sign-out the task is not stored.
                        User user = User.getCurrentUser(getBaseContext());
                        if (user != null) Task.saveTask(task,getBaseContext(),user.getOrganization());
                    }

                    // On failure nothing is stored or retried, and the local copy stays as it was.
                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }

        }


    }


    /**
     * Builds a notification titled with the app name that opens MainActivity when tapped.
     */
    private void sendDefaultNotification(Context context, String message, Map data) {
        // From Android 8 a notification shows only on a channel, so the channel is made first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists changes nothing about its importance, so
            // calling this on every message is harmless.
            Objects.requireNonNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        mBuilder.setContentText(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_notification);
        } else
            mBuilder.setSmallIcon(R.drawable.ic_notification);


        Intent activity = new Intent(context, MainActivity.class);
        // With these flags, a MainActivity already in the task is brought forward with the
        // activities above it cleared, instead of a second instance being started.
        activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.setAction("com.zalrafen.autobud.NOTIFICATION");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, updating it in place.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, activity,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pIntent);
        Notification n = mBuilder.build();
        // Default vibration and sound are added, and auto-cancel dismisses the notification on
        // tap.
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_SOUND;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 means each new notification replaces the previous one instead of
        // stacking.
        Objects.requireNonNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, n);
    }
}
