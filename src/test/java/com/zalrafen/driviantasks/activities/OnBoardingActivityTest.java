/*
 * Robolectric tests of the launch flow. The onboarding screen is the launcher entry and walks
 * through its pages with one button. On the last page it opens login and records, in the
 * firstTimeLaunched preferences, that onboarding was seen. On later launches, with that flag
 * false, the same screen forwards at once: to login when no user is signed in, and once one is, to
 * the main screen in a new, cleared task.
 */
package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest extends StandInTestBase {

    @Test
    public void launcherOpensTheFirstPageAndTheLastButtonGoesToLogin() {
        // Resolves the package's launch intent, so the test fails if another activity becomes the
        // launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OnBoardingActivity.class.getName(), launch.getComponent().getClassName());
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class, launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);

        assertEquals(0, pager.getCurrentItem());
        // Six pages: the five clicks below move through pages 1 to 5, and the sixth click, on the
        // last page, leaves the screen.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.onboarding_intro_fragment_title),
                ((TextView) pager.findViewById(R.id.title)).getText().toString());

        for (int page = 1; page <= 5; page++) {
            activity.findViewById(R.id.buttonLayout).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the same button opens login instead of moving the pager.
        activity.findViewById(R.id.buttonLayout).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The default of true makes the check fail if the flag was never written.
        assertFalse(activity.getSharedPreferences("firstTimeLaunched", Context.MODE_PRIVATE).getBoolean("firstTime", true));
    }

    @Test
    public void laterLaunchGoesToLoginWithoutAUserAndToMainWithOne() {
        // commit writes synchronously, so the flag is in place before the screen reads it during
        // setup.
        context.getSharedPreferences("firstTimeLaunched", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
        OnBoardingActivity first = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        signIn("ana.silva@example.com", "ana-pass-1");
        OnBoardingActivity later = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Main starts a new task that clears this screen, so back on main does not return to it.
        int newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps only the two bits, so the check passes whatever other flags the intent
        // carries but fails if either bit is missing.
        assertEquals(newClearedTask, main.getFlags() & newClearedTask);
    }
}
