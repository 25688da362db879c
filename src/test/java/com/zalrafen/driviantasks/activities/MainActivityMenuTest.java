package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.preferences.ChangePasswordActivity;
import com.zalrafen.driviantasks.preferences.PreferencesActivity;
import com.zalrafen.driviantasks.tasks.AddTaskActivity;
import com.zalrafen.driviantasks.team.ManageTeamActivity;
import com.zalrafen.driviantasks.termsAndPrivacy.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest extends StandInTestBase {

    @Test
    public void eachMenuItemOpensItsScreenAndDrivingShowsLiveOverThePages() {
        MainActivity activity = openMain("ana.silva@example.com", "ana-pass-1");
        // A LinkedHashMap keeps insertion order, so the items are clicked in the order listed.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.action_add_task, AddTaskActivity.class);
        screens.put(R.id.action_locations, LocationsList.class);
        screens.put(R.id.action_expenses, ExpenseList.class);
        screens.put(R.id.action_salary, SalaryList.class);
        screens.put(R.id.action_manage_team, ManageTeamActivity.class);
        screens.put(R.id.action_voice_commands, VoiceControlCommandsActivity.class);
        screens.put(R.id.action_preferences, PreferencesActivity.class);
        screens.put(R.id.action_change_password, ChangePasswordActivity.class);
        screens.put(R.id.action_privacy_policy, PrivacyPolicyActivity.class);
        screens.forEach((item, screen) -> {
            shadowOf(activity).clickMenuItem(item);
            // getNextStartedActivity consumes the intent, so each click is checked only against
            // the activity that click started.
            assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        });

        shadowOf(activity).clickMenuItem(R.id.action_driving);
        // Idles the main looper so the fragment shown by the click is attached before its views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentContainer).getVisibility());
        // Off job, the driving screen shows the user's stored scores.
        Map<String, Object> ana = server.collection("users").stream()
                .filter(user -> ((Number) user.get("id")).intValue() == 1).findFirst().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDrivingInfo).getVisibility());
        // A score shows as the stored value followed by a percent sign, so 80 becomes "80%".
        assertEquals(ana.get("economy") + "%", ((TextView) activity.findViewById(R.id.economyKnobValue)).getText().toString());
        assertEquals(ana.get("safety") + "%", ((TextView) activity.findViewById(R.id.safetyKnobValue)).getText().toString());

        // Back is expected to hide the driving view again, which is checked once the looper has
        // run.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainer).getVisibility());
    }
}
