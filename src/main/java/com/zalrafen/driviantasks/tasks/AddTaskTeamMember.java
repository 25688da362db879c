/*
 * Lets the user pick one member to add to an existing task and mark whether that member was
 * present, then sends the task's full member list to the server. onCreate binds the views, builds
 * a two-row adapter and reads the task id from the launching intent. Tapping row 0 opens UsersList
 * for a result, and onActivityResult stores the chosen user and rebuilds the list so row 0 shows
 * the name, while the row-1 checkbox writes straight into wasPresent. Save needs a selected user;
 * on success the returned task is stored locally and RESULT_OK goes back to the caller.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.UsersList;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.PatchTaskUsersBody;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskUser;
import com.zalrafen.driviantasks.api.user.User;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddTaskTeamMember extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;

    /**
     * Holds this activity itself; the cast back to AppCompatActivity in the toolbar's navigation
     * listener relies on that.
     */
    private Context context;
    /**
     * Local task id from the "taskID" intent extra, used both to look up the stored Task and as
     * the id in the PATCH request.
     */
    private int taskId;
    /**
     * Null until UsersList returns RESULT_OK; saveButton shows the error dialog instead of posting
     * while it is null.
     */
    private User selectedUser;
    /**
     * Starts false and follows the row-1 checkbox; it is copied into the new TaskUser when saving.
     */
    private boolean wasPresent;
    private MyCustomAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);

        ButterKnife.bind(this);
        context = this;
        mAdapter = new MyCustomAdapter();

        // The two strings are never displayed: they only give the adapter a count of two, and
        // getView draws row 0 (member picker) and row 1 (presence checkbox) by position.
        for (int i = 0; i < 2; i++) {
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.add_task_member);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        // requireNonNull throws if the activity was started with no extras at all; if extras exist
        // but lack "taskID", getInt yields 0.
        taskId = Objects.requireNonNull(getIntent().getExtras()).getInt("taskID");
        createListView();
    }

    @OnClick(R.id.save_button)
    void saveButton() {
        if (selectedUser != null) {
            postTaskUser();
        } else {
            setErrorMessage();
        }
    }

    private void setErrorMessage() {

        new MaterialDialog.Builder(context)
                .title(R.string.add_task_member)
                .content(R.string.member_required)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * The PATCH body carries the task's stored TaskUsers plus the new one, so the request lists
     * existing members as well as the added one. The progress dialog is dismissed on both success
     * and failure.
     */
    private void postTaskUser() {
        MaterialDialog dialog = Utils.createProgressDialog(context);
        // Looks up the locally stored task; its resource URI is the key for reading the current
        // member list.
        Task task = Task.getTaskByID(taskId);

        List<TaskUser> taskUsers = TaskUser.getUsersByTask(task.getResourceUri());
        TaskUser tu = new TaskUser();
        tu.setUser(selectedUser);
        tu.setWasPresent(wasPresent);
        taskUsers.add(tu);
        PatchTaskUsersBody patchTaskUsersBody = new PatchTaskUsersBody();
        patchTaskUsersBody.setUsers(taskUsers);
        // The activity finishes only on success, so after a failure the user stays on this screen
        // with the same selection and can press save again.
        APIService.getInstance(context).patchTaskUsers(taskId, patchTaskUsersBody, new Callback<Task>() {
            @Override
            public void success(Task task, Response response) {
                // The server's copy of the task is saved under the current user's organization
                // before RESULT_OK is returned.
                Task.saveTask(task, context, User.getCurrentUser(context).getOrganization());
                Utils.dismissProgressDialog(dialog);
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                AddTaskTeamMember.this.finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Setting the adapter again makes the ListView redraw, which is how row 0 picks up a newly
     * selected user after onActivityResult.
     */
    private void createListView() {
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    hideSoftKeyBoard();
                    Intent intent = new Intent(context, UsersList.class);
                    // The picker gets the users to exclude for this task, and request code 0 is
                    // what onActivityResult matches.
                    Task currentTask = Task.getTaskByID(taskId);
                    intent.putExtra("excluded_users", TaskUser.getExcludedUsersByTask(currentTask.getResourceUri(), context));
                    startActivityForResult(intent, 0);
                    break;
            }
        });
    }

    private void hideSoftKeyBoard() {
        // requireNonNull throws if the input method service cannot be obtained.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (Objects.requireNonNull(imm).isAcceptingText()) {
            // Verify if keyboard is opened and close it.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0
            );
        }
    }

    /**
     * Only request code 0, the UsersList pick, is handled; a cancelled pick leaves selectedUser
     * unchanged. data is read without a null check, so RESULT_OK must come with an intent carrying
     * a serializable "selectedUser".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 0:
                if(resultCode == RESULT_OK){
                    selectedUser = (User) data.getSerializableExtra("selectedUser");
                    createListView();
                }
                break;
        }
    }

    /**
     * Short-lived holder for a row's views; getView creates a new one per call and does not attach
     * it to the row.
     */
    static class ViewHolder {
        TextView textView;
        CheckBox checkBox;
    }

    private class MyCustomAdapter extends BaseAdapter {
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            mInflater = (LayoutInflater) AddTaskTeamMember.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and every row is inflated again. The row-1 checkbox is
            // therefore set from wasPresent on each redraw.
            ViewHolder holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item1, parent, false);
            switch (position) {
                case 0:
                    convertView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.member);
                    // holder.textView is reassigned to three labels in turn; here it becomes the
                    // right label, which shows the chosen user's name, or the hint while no user
                    // is selected.
                    holder.textView = convertView.findViewById(R.id.rightLabelText);

                    if (selectedUser != null) {
                        holder.textView.setText(selectedUser.getName());
                    }
                    holder.textView.setHint(R.string.select_member);
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.item_in_task_member, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.present_in_task);
                    holder.checkBox = convertView.findViewById(R.id.checkbox);
                    holder.checkBox.setChecked(wasPresent);
                    // The listener is attached after setChecked, so restoring wasPresent on redraw
                    // does not itself fire it.
                    holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> wasPresent = isChecked);
                    break;
            }
            return convertView;
        }
    }
}
