/*
 * Shows the team of one task with a checkbox per member for marking attendance. The task is looked
 * up by the "taskID" extra and its members are read through TaskUser.getUsersByTask, then shown by
 * TeamArrayAdapter. Ticking a box sends a PATCH through APIService, and only on success is the
 * member's flag flipped and saved. The add action opens AddTaskTeamMember, and the team is read
 * again whenever that screen returns.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskUser;
import com.zalrafen.driviantasks.api.task.TaskUserBody;

import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskTeamList extends AppCompatActivity {

    /**
     * The task record found by id. Its resource URI selects the members and its server id is
     * passed to the add screen.
     */
    private Task task;
    private List<TaskUser> team;
    /**
     * Kept as a field so the PATCH callbacks can ask the current adapter to rebind.
     */
    TeamArrayAdapter adapter;
    private Context context;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.emptyView)
    TextView emptyView;

    private int taskId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_list);

        ButterKnife.bind(this);
        context = this;

        initialize();
    }


    void initialize() {
        toolbar.setTitle(R.string.task_team);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity)context).onBackPressed());

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt without a default gives 0 for a missing key; the extras themselves must
        // not be null.
        taskId = bundle.getInt("taskID");
        task = Task.getTaskByID(taskId);

        toolbar.inflateMenu(R.menu.menu_expense_list);

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                Intent intent = new Intent(this, AddTaskTeamMember.class);
                // The add screen gets the task's server id, not the id this screen was started
                // with.
                intent.putExtra("taskID", task.getServerId());
                startActivityForResult(intent, 0);
            }
            return true;
        });

        getTaskTeam();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads on every return from a child, whatever the request or result code.
        getTaskTeam();
    }


    private void createListView() {
        adapter = new TeamArrayAdapter(this, team);

        if (team.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

        listView.setAdapter(adapter);
        // Row taps do nothing; attendance changes only through the checkbox.
        listView.setOnItemClickListener((parent, view, position, id) -> {

        });
    }


    private void getTaskTeam() {
        // Each reload builds a new list and adapter, so the adapter field always follows the
        // latest team.
        team = TaskUser.getUsersByTask(task.getResourceUri());
        createListView();
    }


    class TeamArrayAdapter extends ArrayAdapter<TaskUser> {
        private final Context context;

        TeamArrayAdapter(Context context, List<TaskUser> values) {
            super(context, R.layout.adapter_checklists_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Final so the checkbox listener below captures this row's member.
            final TaskUser user = getItem(position);

            ViewHolder holder;
            if (view == null) {
                // ViewHolder pattern
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = Objects.requireNonNull(inflater).inflate(R.layout.adapter_team_list, parent, false);
                holder.checklistName = (TextView) view.findViewById(R.id.checklistName);
                holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // bound on every call so recycled rows patch their current user
            holder.checkbox.setOnClickListener(view1 -> {
                patchTaskUser(user);
            });

            // set DATA to adapter
            String name = user.getUser() != null ? user.getUser().getName() : "-";
            holder.checklistName.setText(name);
            holder.checkbox.setChecked(user.isWasPresent());

            // The leader's row is shown in upper case with a label added and its checkbox
            // disabled. A recycled row is enabled again first.
            holder.checkbox.setEnabled(true);
            if (user.isLeader()) {
                // The name and the leader label are joined as "name (label)" and upper-cased
                // together.
                holder.checklistName.setText(String.format("%s (%s)", holder.checklistName.getText(), getResources().getString(R.string.leader)).toUpperCase());
                holder.checkbox.setEnabled(false);
            }

            return view;
        }
    }


    static class ViewHolder {
        private TextView checklistName;
        private CheckBox checkbox;
    }


    /**
     * Asks the server to flip the member's attendance. The body sends the opposite of the stored
     * flag, so false sends "True". Only on success is the local flag flipped and saved. On failure
     * the rebind resets the checkbox to the unchanged stored value, and an error dialog is shown.
     */
    private void patchTaskUser(TaskUser taskUser) {
        MaterialDialog progressDialog = Utils.createProgressDialog(context);
        TaskUserBody taskUserBody = new TaskUserBody(taskUser.isWasPresent()? "False" : "True");
        APIService.getInstance(context).patchTaskUser(taskUser.getServerId()+"", taskUserBody, new Callback<TaskUser>() {
            @Override
            public void success(TaskUser taskUserResponse, Response response) {
                // The flag is flipped here, not when the box is clicked, so it changes only once
                // the server has accepted it.
                taskUser.setWasPresent(!taskUser.isWasPresent());
                taskUser.save();
                adapter.notifyDataSetChanged();
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                adapter.notifyDataSetChanged();
                Utils.dismissProgressDialog(progressDialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }
}
