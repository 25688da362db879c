/*
 * Robolectric tests of the main screen. Its pager holds a home page and a tasks page, and
 * changePagerTab switches between them. A session the server no longer knows sends the app back to
 * login, clearing the stored user and the task.
 */
package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.login.LoginActivity;
import com.zalrafen.driviantasks.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTestBase {

    @Test
    public void showsHomeAndTasksAndChangePagerTabMovesBetweenThem() {
        signIn("ana.silva@example.com", "ana-pass-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.home), pager.getAdapter().getPageTitle(0).toString());
        assertEquals(activity.getString(R.string.tasks), pager.getAdapter().getPageTitle(1).toString());
        assertEquals(0, pager.getCurrentItem());

        // changePagerTab sets the current item directly; switching back to 0 checks that it works
        // both ways.
        activity.changePagerTab(1);
        assertEquals(1, pager.getCurrentItem());
        activity.changePagerTab(0);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void a401AnswerSignsOutToLogin() throws IOException {
        allowLocation();
        signIn("ana.silva@example.com", "ana-pass-1");
        // A restarted stand-in no longer knows the token the app holds.
        int port = server.port();
        server.stop();
        server = StandInServer.start(port, Paths.get("stubs/server/seed.json"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends only once the activity is finishing, after the rejected request has been
        // handled.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The stored user is cleared, not only the screen changed.
        assertNull(User.getCurrentUser(activity));
        // A mask tests the clear-task bit alone, so any other flags on the intent do not matter.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
