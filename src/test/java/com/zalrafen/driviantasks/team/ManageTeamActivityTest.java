/*
 * Tests for the team screen, run under Robolectric against the test server held by the base class.
 * Each test signs in and opens ManageTeamActivity from the main menu before acting on its views.
 * The first test pages through every team candidate and saves two of them as the team. It then
 * checks that a queued task status uploads with those ids as its device users. The other tests
 * cover a search that fails after the server stops, and the error shown when an empty team is
 * saved or the screen is left.
 */
package com.zalrafen.driviantasks.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManageTeamActivityTest extends StandInTestBase {

    @Test
    public void listsEveryPageSavesTheTeamAndItsIdsGoIntoTheQueuedClosingStatus() {
        signIn("equipa.norte@example.com", "device-pass-17");
        ManageTeamActivity screen = openFromMainMenu(R.id.action_manage_team, ManageTeamActivity.class);
        ListView users = screen.findViewById(R.id.usersListView);
        // Counts the users the server marks as allowed in a team; Boolean.TRUE.equals treats a
        // missing or null flag as false, so such users are not counted.
        long candidates = server.collection("users").stream().filter(u -> Boolean.TRUE.equals(u.get("can_be_in_team"))).count();
        waitFor(() -> users.getCount() > 0);
        // The first load must show fewer rows than there are candidates, which proves the list
        // arrives in pages.
        assertTrue(users.getCount() < candidates);

        // A search rebuilds the list; the next page then still comes once, at the bottom of the scroll.
        ListAdapter firstPage = users.getAdapter();
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionSearch).getActionView())
                .setQuery("example.com", true);
        // Waiting for a new adapter shows the search result has replaced the first page before the
        // scroll below is made.
        waitFor(() -> users.getAdapter() != firstPage);
        ScrollView scroll = screen.findViewById(R.id.scrollView);
        // Scrolling by the full height of the scroll view's child puts the view at its bottom
        // edge, the point where the next page is asked for.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // What the window does on its next frame after a scroll (it needs a drawing surface here).
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        waitFor(() -> users.getCount() >= candidates);
        // After all candidates are in, the looper runs 100 ms longer so that a second, duplicate
        // page request would have time to land and break the equality below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(candidates, users.getCount());
        // Equal counts mean every row has a laid-out child view, which is what lets getChildAt
        // reach any row.
        assertEquals(users.getCount(), users.getChildCount());

        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The name is read before each click, and the later assertion expects the team in this
            // order, so each click must take the clicked user off row 0.
            chosen.add(((User) users.getItemAtPosition(0)).getName());
            users.performItemClick(users.getChildAt(0), 0, 0);
        }
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.saveAction, 0);
        assertTrue(screen.isFinishing());
        // The ids are read right after saving, before the upload, so they are the team the status
        // request should carry.
        List<Integer> team = User.getTeamUsersIds();
        assertEquals(chosen, User.getTeamUsers().stream().map(User::getName).toList());

        String task = (String) server.collection("tasks").get(0).get("resource_uri");
        // A status for the server's first task is queued with empty values; only its device users
        // are checked afterwards.
        new TaskStatusRequest(new TaskStatus(task, "", 0, null)).save();
        TaskStatusRequest.uploadTaskStatusRequests(context);
        // The upload pass runs in the background; it ends once the answer reached the main thread.
        waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getStaticField(TaskStatusRequest.class, "uploadOperation"))
                .getStatus() == AsyncTask.Status.FINISHED);
        // orElseThrow fails the test if the upload created no status for that task.
        Map<String, Object> status = server.collection("taskstatus").stream().filter(s -> task.equals(s.get("task"))).findFirst().orElseThrow();
        // Ids are compared through Number.intValue, whatever numeric type the server stored them
        // as.
        assertEquals(team, ((List<?>) status.get("device_users")).stream().map(id -> ((Number) id).intValue()).toList());
    }

    @Test
    public void afterASearchThatFailedEachRowShownCanJoinTheTeam() {
        signIn("equipa.norte@example.com", "device-pass-17");
        ManageTeamActivity screen = openFromMainMenu(R.id.action_manage_team, ManageTeamActivity.class);
        ListView users = screen.findViewById(R.id.usersListView);
        waitFor(() -> users.getCount() > 0);
        // Stopping the server makes the search below fail while the first page is still shown.
        server.stop();

        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionSearch).getActionView())
                .setQuery("example.com", true);
        // The progress dialog is taken right after the query, so the wait is for that search to
        // end.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        int shown = users.getCount();
        for (int i = 0; i < shown; i++) {
            // Row 0 is clicked each time because a clicked row leaves this list, bringing the next
            // one up.
            clickRow(users, 0);
        }
        assertEquals(shown, ((ListView) screen.findViewById(R.id.teamListView)).getCount());
    }

    @Test
    public void saveOrBackWithAnEmptyTeamShowsTheEmptyTeamError() {
        signIn("equipa.norte@example.com", "device-pass-17");
        ManageTeamActivity screen = openFromMainMenu(R.id.action_manage_team, ManageTeamActivity.class);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);

        // Nothing was picked, so saving must be refused with the empty-team error.
        toolbar.getMenu().performIdentifierAction(R.id.saveAction, 0);
        assertEquals(screen.getString(R.string.empty_team_error), shownError());
        // Dismissing the first dialog makes the next check prove that a new error dialog was
        // shown.
        ShadowDialog.getLatestDialog().dismiss();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's image button is its navigation (up) button, so clicking it tests
            // leaving the screen.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(screen.getString(R.string.empty_team_error), shownError());
        assertFalse(screen.isFinishing());
    }

    private static String shownError() {
        // Idling the main looper lets a dialog that was posted to it be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getContentView().getText().toString();
    }
}
