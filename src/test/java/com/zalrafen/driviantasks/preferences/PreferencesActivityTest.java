/*
 * Checks that the date and hour format preferences start at dd/MM/yyyy and the 24-hour label, that
 * choosing new values in their picker screens updates the preference rows, and that the tasks tab
 * then prints a task's arrival in the chosen format. The picker round trip is done by hand: choose
 * taps a row, builds the picker from the captured intent, taps a choice and feeds the picker's
 * result back with receiveResult. The 1600dp-tall window keeps every row laid out, since rows are
 * reached with getChildAt.
 */
package com.zalrafen.driviantasks.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PreferencesActivityTest extends StandInTestBase {

    @Test
    public void theChosenFormatsShowOnThePreferencesAndOnTheTasksPage() {
        signIn("ana.silva@example.com", "ana-pass-1");
        // Clicking the menu item only records the start intent; the preferences screen is then
        // built from that intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_preferences);
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class,
                nextStarted(PreferencesActivity.class)).setup().get();
        assertEquals("dd/MM/yyyy", value(preferences, 0));
        assertEquals(preferences.getString(R.string.time_24_hours), value(preferences, 1));

        // Choice 2 in the date picker and choice 0 in the hour picker are the ones that, per the
        // assertions below, give yyyy/MM/dd and the 12-hour label.
        choose(preferences, 0, DateFormatActivity.class, 2);
        choose(preferences, 1, HourFormatActivity.class, 0);
        assertEquals("yyyy/MM/dd", value(preferences, 0));
        assertEquals(preferences.getString(R.string.time_12_hours), value(preferences, 1));

        // Task 1 is read from the server's collection so the expected text comes from its stored
        // arrival time and timezone.
        Map<String, Object> task = server.collection("tasks").stream()
                .filter(t -> ((Number) t.get("id")).longValue() == 1).findFirst().orElseThrow();
        SimpleDateFormat chosen = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
        // Formatting in the location's timezone rather than the device's means the tasks page is
        // expected to show the arrival in the task location's local time.
        chosen.setTimeZone(TimeZone.getTimeZone((String) ((Map<?, ?>) task.get("location")).get("timezone")));
        // expected_arrival_datetime is in seconds and Date takes milliseconds, so 1700000000
        // becomes 1700000000000.
        String arrival = chosen.format(new Date(((Number) task.get("expected_arrival_datetime")).longValue() * 1000));
        main.changePagerTab(1);
        // The tab's content may load after the switch, so the view tree is searched until the text
        // appears.
        waitFor(() -> shows(main.getWindow().getDecorView(), arrival));
    }

    /** Taps a preference row, picks a row of the picker it opens and hands its result back. */
    private static void choose(PreferencesActivity preferences, int row, Class<? extends Activity> picker, int choice) {
        ListView rows = preferences.findViewById(R.id.list);
        // performItemClick takes the row view, its position and an id; the position is passed
        // again as the id.
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent intent = shadowOf(preferences).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(picker, intent).setup().get();
        ListView choices = screen.findViewById(R.id.list);
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        assertTrue(screen.isFinishing());
        // Robolectric does not carry results between activities built by hand, so the picker's
        // result code and intent are handed back to the preferences screen here.
        shadowOf(preferences).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The value a preference row shows once the list is laid out again. */
    private static String value(PreferencesActivity preferences, int row) {
        // Advancing the main looper clock by 100 ms also runs tasks posted with a delay in that
        // span, not only those already due, before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView rows = preferences.findViewById(R.id.list);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.rightLabelText)).getText().toString();
    }

    /**
     * Depth-first search of the view tree that is true when any TextView contains the text, so a
     * date inside a longer line also counts.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
