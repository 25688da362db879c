/*
 * Robolectric tests of task 1100's team list and the AddTaskTeamMember form. teamOnServer selects
 * the taskusers records that point at that task, which is how each step is checked on the server.
 * The first test ticks a member's attendance, adds Eva Nunes through a UsersList search and checks
 * that the task summary shows the new count. The second test saves the form without picking a
 * member and expects a refusal, with the server's two records left unchanged.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.UsersList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TaskTeamListTest extends StandInTestBase {

    /**
     * Records are matched on the end of their task URI, so only task 1100's members are returned.
     */
    private List<Map<String, Object>> teamOnServer() {
        return server.collection("taskusers").stream()
                .filter(tu -> String.valueOf(tu.get("task_resource_uri")).endsWith("/tasks/1100/")).collect(Collectors.toList());
    }

    @Test
    public void marksWhoWasPresentAndAddsAMemberPickedInUsersList() {
        TaskActivity task = openTask(1100);
        TaskTeamList team = openSummary(task, R.id.teamInfoFragment, TaskTeamList.class);
        ListView list = team.findViewById(R.id.listView);
        String leader = task.getString(R.string.leader).toUpperCase();
        // Each row gives a name and then an empty text; the leader's name is upper-cased and
        // tagged with the upper-cased leader label.
        assertEquals(List.of("ANA SILVA (" + leader + ")", "", "Carla Mendes", ""), texts(list));

        // A null convertView makes the adapter build a fresh row for the leader, whose attendance
        // box is disabled.
        View leaderRow = list.getAdapter().getView(0, null, list);
        assertFalse(leaderRow.findViewById(R.id.checkbox).isEnabled());
        // The leader's row, scrolled off and drawn again for Carla, lets her attendance be changed.
        assertTrue(list.getAdapter().getView(1, leaderRow, list).findViewById(R.id.checkbox).isEnabled());
        CheckBox carla = list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox);
        assertFalse(carla.isChecked());
        // The click is saved asynchronously, so the wait redraws Carla's row until its box reads
        // as ticked.
        carla.performClick();
        waitFor(() -> ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox)).isChecked());
        // After the tick, every team record on the server has was_present true.
        assertTrue(teamOnServer().stream().allMatch(tu -> Boolean.TRUE.equals(tu.get("was_present"))));

        tapMenu(team, R.id.actionAdd);
        AddTaskTeamMember add = next(team, AddTaskTeamMember.class);
        ListView fields = add.findViewById(R.id.list);
        // Position 1 of the form is the attendance box, ticked before any user is picked.
        fields.getAdapter().getView(1, null, fields).findViewById(R.id.checkbox).performClick();
        // Position 0 of the form opens UsersList.
        clickRow(fields, 0);
        UsersList users = next(add, UsersList.class);
        ListView usersList = users.findViewById(R.id.listView);
        // The adapter is set only once the users have loaded.
        waitFor(() -> usersList.getAdapter() != null);
        // The first page of everyone who can be in a team, but the members and the signed-in user.
        Set<Object> expected = server.collection("users").stream()
                .filter(u -> Boolean.TRUE.equals(u.get("can_be_in_team")) && !Set.of(1L, 1100L).contains(u.get("id")))
                .map(u -> u.get("name")).collect(Collectors.toSet());
        // At most 20 users are expected on the first page, all drawn from the eligible set.
        assertEquals(Math.min(20, expected.size()), texts(usersList).size());
        assertTrue(expected.containsAll(texts(usersList)));

        ((SearchView) ((Toolbar) users.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionSearch).getActionView())
                .setQuery("eva nunes", true);
        waitFor(() -> texts(usersList).equals(List.of("Eva Nunes")));
        clickRow(usersList, 0);
        // The picked user is handed back to the form as the started activity's result.
        giveResult(add, users);
        assertTrue(texts(fields).contains("Eva Nunes"));
        // Ticked before the pick, "present" is still shown ticked, as it is saved.
        assertTrue(((CheckBox) fields.getAdapter().getView(1, null, fields).findViewById(R.id.checkbox)).isChecked());

        click(add.findViewById(R.id.save_button));
        giveResult(team, add);
        // The new member (1102) is added after the two existing ones, in that order.
        assertEquals(List.of(1L, 1100L, 1102L), teamOnServer().stream().map(tu -> ((Map<?, ?>) tu.get("user")).get("id")).collect(Collectors.toList()));
        assertTrue(texts(list).contains("Eva Nunes"));

        // Finishing the team list and passing its result to the task refreshes the task's team
        // summary.
        team.finish();
        giveResult(task, team);
        assertTrue(texts(task.findViewById(R.id.teamInfoFragment)).contains("3/3"));
    }

    @Test
    public void savingWithNoMemberPickedAsksForOne() {
        TaskActivity task = openTask(1100);
        TaskTeamList team = openSummary(task, R.id.teamInfoFragment, TaskTeamList.class);
        tapMenu(team, R.id.actionAdd);
        AddTaskTeamMember add = next(team, AddTaskTeamMember.class);

        click(add.findViewById(R.id.save_button));

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.member_required), dialog.getContentView().getText().toString());
        assertFalse(add.isFinishing());
        // The refused save leaves only the two original team records.
        assertEquals(2, teamOnServer().size());
    }
}
