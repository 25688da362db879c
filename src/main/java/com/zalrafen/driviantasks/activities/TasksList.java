/*
 * Shows the current user's tasks from the API in a pull-to-refresh list. When the activity is
 * opened to pick a task, it returns the tapped task as its result. refreshList sends one request;
 * on success it fills tasksList and calls createListView, which builds a new TaskArrayAdapter over
 * that list. Each refresh starts again with a new list. The adapter draws one row per task, taking
 * the location text, schedule text and status drawable from the task, and formats times with
 * getDateAndTime, whose pattern follows a stored 12- or 24-hour preference.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.user.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TasksList extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before initialize runs, because the toolbar colour, the API
     * user id and the adapter all read it.
     */
    private Context context;
    /**
     * Value of the requestTaskAddExpense extra that makes a row tap return the task. The extra's
     * default is also 3, so an intent without the extra behaves the same.
     */
    public static final int SELECT = 3;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    /**
     * Replaced by a new empty list at the start of each refresh and filled only when the request
     * succeeds.
     */
    private List<Task> tasksList;

    /**
     * Rebuilt on every successful load, and the item click handler reads tasks from it.
     */
    private TaskArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_list);

        // Binding has to follow setContentView, because the bound views are looked up in the
        // layout it inflates. initialize then relies on them.
        ButterKnife.bind(this);

        context = this;

        initialize();
    }

    void initialize() {

        toolbar.setTitle(R.string.tasks);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> (TasksList.this).onBackPressed());

        swipeContainer.setColorSchemeResources(R.color.red);
        // A pull gesture runs the same load as the first one. The spinner is stopped in both
        // request callbacks.
        swipeContainer.setOnRefreshListener(this::refreshList);

        refreshList();
    }

    /**
     * Inflates one row per task and reuses recycled rows through the ViewHolder kept in each row's
     * tag.
     */
    private class TaskArrayAdapter extends ArrayAdapter<Task> {
        private final Context context;

        TaskArrayAdapter(Context context, List<Task> values) {
            super(context, R.layout.adapter_task_list, values);
            this.context = context;
        }

        /**
         * Picks the background of the status image from the task's status code. Codes 1, 2 and any
         * unlisted code get the white drawable, and 3 and 4 each get their own. Code 0 gets the
         * success or the failure drawable, depending on isSuccessfullyCompleted.
         */
        private void setCurrentStatus(View rowView, Task task) {
            ImageView statusView = rowView.findViewById(R.id.taskStatusImageView);

            switch (task.getCurrentStatus()) {
                case 1:
                case 2:
                    statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_white_button));
                    break;
                case 3:
                    statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_in_progress_tasks_button));
                    break;
                case 4:
                    statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_suspended_tasks_button));
                    break;
                case 0:
                    if (task.isSuccessfullyCompleted()) {
                        statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_completed_success_tasks_button));
                    } else {
                        statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_completed_insucccess_tasks_button));
                    }
                    break;
                default:
                    statusView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_white_button));
            }
        }

        /**
         * Joins name and region with a separator when both are present, so name "Depot" and region
         * "North" give "Depot  ›  North". With only one of them, that one is used. With neither,
         * or with no location at all, the no_location string is shown.
         */
        private String getLocationInfo(Location location) {

            String addressInfo = "";

            if (location != null) {
                if (location.getLocationRegion() != null && location.getName() != null) {
                    addressInfo = location.getName() + "  ›  " + location.getLocationRegion();
                } else if (location.getName() != null) {
                    addressInfo = location.getName();
                } else if (location.getLocationRegion() != null) {
                    addressInfo = location.getLocationRegion();
                } else {
                    addressInfo = getResources().getString(R.string.no_location);
                }
            } else {
                addressInfo = getResources().getString(R.string.no_location);
            }

            return addressInfo;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A null convertView means there is no row to recycle, so the layout is inflated and
            // its views are looked up once and stored in the tag. A recycled row gets them back
            // from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_task_list, parent, false);

                holder.linearLayout = convertView.findViewById(R.id.cell_linear_layout);
                holder.taskType = convertView.findViewById(R.id.taskType);
                holder.taskRole = convertView.findViewById(R.id.taskRole);
                holder.taskLocation = convertView.findViewById(R.id.taskLocation);
                holder.taskStartLocation = convertView.findViewById(R.id.taskStartLocation);
                holder.startLocationTitle = convertView.findViewById(R.id.startLocationTitle);
                holder.taskOverdue = convertView.findViewById(R.id.taskOverdue);
                holder.taskSchedule = convertView.findViewById(R.id.taskSchedule);
                holder.isAcceptedLayout = convertView.findViewById(R.id.isAcceptedLayout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A row for a null item is returned as it is, so a recycled row keeps its old content.
            Task task = getItem(position);

            if (task != null) {

                holder.isAcceptedLayout.setVisibility(View.GONE);

                // Alpha and the white background are set only for tasks with a positive expected
                // arrival time. Other rows keep what the layout or the recycled row already had.
                if (task.getExpectedArrivalDatetime() > 0) {
                    convertView.setAlpha(1.0f);
                    holder.linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                }

                // Reads as server id and type name: id 42 with type "Delivery" gives "42 -
                // Delivery".
                holder.taskType.setText(String.format(Locale.getDefault(), "%d - %s", task.getServerId(), task.getType().getName()));
                holder.taskRole.setText(task.getRole(context));
                holder.taskLocation.setText(getLocationInfo(task.getLocation()));

                if (task.getStartLocation() != null) {
                    holder.taskStartLocation.setVisibility(View.GONE);
                    holder.startLocationTitle.setVisibility(View.GONE);
                } else {
                    holder.taskStartLocation.setVisibility(View.GONE);
                    holder.startLocationTitle.setVisibility(View.GONE);
                }

                // A zero timestamp means the time is unset, and the first set one wins: actual
                // arrival, then actual start, each followed by the end time (left blank when it is
                // zero). After those come the expected window and then the scheduled window.
                if (task.getArrivalDatetime() != 0) {
                    if (task.getEndDatetime() != 0) {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - %s", getResources().getString(R.string.arrival_task), getDateAndTime(Objects.requireNonNull(context), task.getArrivalDatetime()), getResources().getString(R.string.end), getDateAndTime(context, task.getEndDatetime())));
                    } else {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - ", getResources().getString(R.string.arrival_task), getDateAndTime(Objects.requireNonNull(context), task.getArrivalDatetime()), getResources().getString(R.string.end)));
                    }

                } else if (task.getStartDatetime() != 0) {
                    if (task.getEndDatetime() != 0) {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - %s", getResources().getString(R.string.start_task), getDateAndTime(Objects.requireNonNull(context), task.getStartDatetime()), getResources().getString(R.string.end), getDateAndTime(context, task.getEndDatetime())));
                    } else {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s", getResources().getString(R.string.start_task), getDateAndTime(Objects.requireNonNull(context), task.getStartDatetime()), getResources().getString(R.string.end)));
                    }
                } else if (task.getExpectedArrivalDatetime() != 0) {
                    holder.taskSchedule.setText(String.format("%s\n%s - %s", getResources().getString(R.string.expected_time_window), getDateAndTime(Objects.requireNonNull(getContext()), task.getExpectedArrivalDatetime()), getDateAndTime(context, task.getExpectedEndDatetime())));
                } else {
                    holder.taskSchedule.setText(String.format("%s\n%s - %s", getResources().getString(R.string.scheduled_time_window), getDateAndTime(Objects.requireNonNull(context), task.getScheduledStartDatetime()), getDateAndTime(context, task.getScheduledEndDatetime())));
                }

                // Out-of-schedule tasks show the warning, and on-schedule rows hide it again so
                // that a recycled row does not keep it.
                if (!task.isOnSchedule()) {
                    holder.taskOverdue.setVisibility(View.VISIBLE);
                    holder.taskOverdue.setText(R.string.out_of_schedule_task);
                } else {
                    holder.taskOverdue.setVisibility(View.GONE);
                }

                // Set last, on the row view that holds the status image.
                setCurrentStatus(convertView, task);
            }

            return convertView;
        }
    }

    /**
     * Holds a row's looked-up views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private LinearLayout linearLayout;
        private TextView taskType;
        private TextView taskRole;
        private TextView taskLocation;
        private TextView taskStartLocation;
        private TextView startLocationTitle;
        private TextView taskOverdue;
        private TextView taskSchedule;
        private LinearLayout isAcceptedLayout;
    }

    /**
     * Each call makes a new adapter over tasksList and sets it on the list, so the click handler
     * sees the list from the last successful load.
     */
    private void createListView() {

        Log.e("Tasks", "Count: " + tasksList.size());

        adapter = new TaskArrayAdapter(context, tasksList);

        // The empty view appears only after a load that returned no tasks.
        if (tasksList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Only a launch whose extra equals SELECT returns a result; otherwise a tap does
            // nothing.
            if (getIntent().getIntExtra("requestTaskAddExpense", 3) == TasksList.SELECT) {
                Intent returnIntent = new Intent();
                // The task is read from the adapter shown, which a refresh replaces only once it
                // has its new list.
                returnIntent.putExtra("Task", adapter.getItem(i));
                this.setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    private void refreshList() {

        Map<String, String> params = new HashMap<>();
        // Locale.US keeps the id in ASCII digits whatever the device locale is.
        params.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(context).getServerId()));
        params.put("fields", Task.getFields());
        // This list has no paging, so one request asks for all the user's tasks.
        params.put("limit", "10000");

        // One dialog is shown per request and dismissed in both callbacks.
        MaterialDialog progressDialog = Utils.createProgressDialog(this);

        // Created before the request. On success, the adapter built by createListView wraps this
        // list.
        tasksList = new ArrayList<>();

        APIService.getInstance(this).getTasks(params, new Callback<TaskListResponse>() {

            @Override
            public void success(TaskListResponse tasksListResponse, Response response) {
                Log.e("Tasks", "SUCCESS");

                // Hidden here, then shown again by createListView if the result is empty.
                emptyView.setVisibility(View.GONE);

                tasksList.addAll(tasksListResponse.getResults());

                createListView();

                swipeContainer.setRefreshing(false);

                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the old adapter stays in place and tasksList is left as a new empty
                // list.
                Log.e("Tasks", "FAILURE");

                swipeContainer.setRefreshing(false);

                Utils.dismissProgressDialog(progressDialog);

                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Takes a timestamp in seconds and multiplies it by 1000 for Date's milliseconds, so 90
     * becomes 90000. It formats the result with the preferred pattern in the device's default
     * locale and time zone.
     */
    public String getDateAndTime(Context context, long timestamp) {

        Date date = new Date(timestamp * 1000L);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(getTimeFormat(context), Locale.getDefault());

        return simpleDateFormat.format(date);
    }

    /**
     * A stored value of 0, or no stored value, gives 12-hour time with an AM/PM marker; any other
     * value gives 24-hour time.
     */
    private String getTimeFormat(Context context) {

        SharedPreferences prefs =
                context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        int hourFormat = prefs.getInt("timeFormat", 0);

        String timeFormat = "yyyy-MM-dd hh:mm a";
        if (hourFormat != 0) {
            timeFormat = "yyyy-MM-dd HH:mm";
        }

        return timeFormat;
    }
}
