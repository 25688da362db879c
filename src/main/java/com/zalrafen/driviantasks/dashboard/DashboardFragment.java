/*
 * Runs the dashboard screen. It shows today's completed, remaining and off-schedule task counts,
 * the task now in progress, the selected vehicle's plate and an on-job switch. onCreateView binds
 * the views and calls init only when location permission and GPS are present; otherwise it opens
 * the permissions screen. init, onResume and setUserVisibleHint first show locally stored metrics
 * and tasks, then refresh them from the server, and the callbacks store the results and redraw.
 * Flipping the switch goes through a confirmation dialog to changeOnJobState, which stores the
 * mode, starts or stops the trip service, picks a vehicle and posts a clock-out request.
 */
package com.zalrafen.driviantasks.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.PermissionsActivity;
import com.zalrafen.driviantasks.activities.VehiclesList;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserMetrics;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.driving.DrivingUtils;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.tasks.TaskActivity;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DashboardFragment extends Fragment {

    /**
     * Refers to this fragment; fetchUserMetrics sets the fetching flag through it, both directly
     * and inside its Retrofit callbacks.
     */
    private final DashboardFragment self = this;
    /**
     * The in-progress task shown on the card, or null when there is none. It is set only by
     * fetchCurrentTask's callbacks and is read by the fill methods and the click handlers.
     */
    private Task currentTask;
    /**
     * Must be non-null before fillTodayOverview runs; init seeds it from the locally stored
     * Metrics before any request is made.
     */
    private Metrics userMetrics;
    /**
     * Created and registered in init and unregistered in onDestroyView. It stays null when init
     * was skipped for lack of permissions.
     */
    private DashboardReceiver receiver;
    /**
     * Set while a metrics refresh runs, so that onResume and setUserVisibleHint firing close
     * together start only one refresh. Every branch of fetchUserMetrics clears it.
     */
    private boolean fetching = false;
    @BindView(R.id.offScheduleTasksTextView)
    TextView offScheduleTasksTextView;
    @BindView(R.id.remainingTasksTextView)
    TextView remainingTasksTextView;
    @BindView(R.id.dateView)
    LinearLayout dateView;
    private static final int REQUEST_PERMISSIONS_CODE_LOCATION = 8888;
    @BindView(R.id.currentTaskLocationName)
    TextView currentTaskLocationName;
    @BindView(R.id.currentTaskLocationAddress)
    TextView currentTaskLocationAddress;
    @BindView(R.id.completedTasksTextView)
    TextView completedTasksTextView;
    @BindView(R.id.onScheduleView)
    TextView onScheduleView;
    @BindView(R.id.userNameTextView)
    TextView userNameTextView;
    @BindView(R.id.vehicleLicencePlate)
    TextView vehicleLicencePlate;
    @BindView(R.id.vehicleLicencePlateButton)
    LinearLayout vehicleLicencePlateButton;
    @BindView(R.id.currentTaskInfoContainer)
    LinearLayout currentTaskInfoContainer;
    @BindView(R.id.currentTaskType)
    TextView currentTaskType;
    @BindView(R.id.currentTaskID)
    TextView currentTaskID;
    @BindView(R.id.currentTaskOverdue)
    TextView currentTaskOverdue;
    @BindView(R.id.noCurrentTaskView)
    FrameLayout noCurrentTaskView;
    @BindView(R.id.textView22)
    TextView textView22;
    @BindView(R.id.jobModeSwitch)
    SwitchCompat jobModeSwitch;
    @BindView(R.id.goToCurrentTaskButton)
    ImageView goToCurrentTaskButton;

    /**
     * Set in onAttach and cleared in onDetach; callbacks test it for null before touching the UI
     * or preferences.
     */
    private Context mContext;

    public DashboardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Views must be bound before init, because init writes to them and attaches listeners.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        ButterKnife.bind(this, rootView);
        if (Utils.hasLocationPermissions(mContext) && Utils.checkHasGpsEnabled(getActivity())) {
            init();
        } else {
            // init is skipped here, so no receiver or switch listeners are set up; the switch is
            // flipped before the permissions screen opens.
            jobModeSwitch.setChecked(!jobModeSwitch.isChecked());
            Intent intent = new Intent(mContext, PermissionsActivity.class);
            // CLEAR_TOP and NEW_TASK make the permissions activity start in its own task and clear
            // any activities above an existing instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The callbacks that may run after this check mContext to know the fragment is detached.
        mContext = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // init registered the receiver on this view; the next view registers its own.
        if (receiver != null) mContext.unregisterReceiver(receiver);
        receiver = null;
    }


    private void fetchUserMetrics() {
        // A second call made while a refresh is still running returns at once.
        if (fetching) return;
        self.fetching = true;
        String organization = User.getCurrentUser(mContext).getOrganization();
        // Counts the locally stored task status changes for this organization whose millisecond
        // timestamp falls after the start of today; the seconds value is multiplied by 1000 to
        // match. If any exist, they are uploaded and the counts come from local Metrics instead of
        // from the server.
        if (Select.from(TaskStatusRequest.class).where(Condition.prop("organization").eq(organization)).and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count() > 0) {
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            userMetrics = Metrics.getMetrics();
            fillTodayOverview();
            self.fetching = false;
        } else if (Organization.getCurrentOrganization() != null) {
            // Asks the server for this user's metrics. On success the result is stored through
            // Metrics.updateMetrics; on failure the stored copy is shown.
            Objects.requireNonNull(APIService.getInstance(getActivity())).getUserMetrics(User.getCurrentUser(mContext).getServerId(), false, new Callback<UserMetrics>() {
                @Override
                public void success(UserMetrics mUserMetrics, Response response) {
                    userMetrics = mUserMetrics.getMetrics();
                    Metrics.updateMetrics(userMetrics);
                    fillTodayOverview();
                    self.fetching = false;
                    if (mContext != null) {
                        // When the server's counts differ from the local task store, the matching
                        // list is fetched again. For example, 10 total and 4 completed gives 6
                        // remaining; if only 5 remaining tasks are stored locally,
                        // getTodayRemainingTasks runs.
                        if (userMetrics.getCompletedTasks() != Task.getTodayCompletedTasks(mContext).size()) {
                            getTodayCompletedTasks();
                        }
                        if (userMetrics.getTotalTasks() - userMetrics.getCompletedTasks() != Task.getTodayRemainingTasks(mContext).size()) {
                            getTodayRemainingTasks();
                        }
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    userMetrics = Metrics.getMetrics();
                    fillTodayOverview();
                    self.fetching = false;

                }
            });
        } else {
            // Without an organization nothing is asked; a later call asks once one is stored.
            self.fetching = false;
        }

    }

    /**
     * Downloads today's closed tasks for the current user and saves them into the local store; a
     * failure is ignored.
     */
    private void getTodayCompletedTasks() {
        Map<String, String> mapCompleted = new HashMap<>();
        // The only_today and today parameters are sent only when an organization is stored.
        if (Organization.getCurrentOrganization() != null) {
            mapCompleted.put("only_today", "True");
            mapCompleted.put("today", "False");
        }
        // Numbers are formatted with ASCII digits. Status 0 selects the completed tasks.
        mapCompleted.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(mContext).getServerId()));
        mapCompleted.put("current_status", String.format(Locale.US, "%d", Task.CLOSED));
        mapCompleted.put("ordering", "end_date");
        mapCompleted.put("fields", Task.getFields());
        // The success callback returns early if the fragment has been detached, so saveTasks never
        // runs without an activity.
        APIService.getInstance(getActivity()).getTasks(mapCompleted, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse tasks, Response response) {
                if (mContext == null) return;
                Log.e("Parameters", "getTodayCompletedTasks");
                Task.saveTasks(tasks.getResults().iterator(), (AppCompatActivity) getActivity());
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Downloads the user's in-progress, suspended and assigned tasks for today, sent as a
     * comma-separated status list, and saves them locally.
     */
    private void getTodayRemainingTasks() {
        Map<String, String> mapRemaining = new HashMap<>();
        mapRemaining.put("only_today", "True");
        mapRemaining.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(mContext).getServerId()));
        mapRemaining.put("current_status", String.format(Locale.US, "%d,%d,%d", Task.IN_PROGRESS, Task.SUSPENDED, Task.ASSIGNED));
        mapRemaining.put("ordering", "scheduled_end_datetime,-classification");
        mapRemaining.put("fields", Task.getFields());
        APIService.getInstance(getActivity()).getTasks(mapRemaining, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse tasks, Response response) {
                if (mContext == null) return;
                Log.e("Parameters", "getTodayRemainingTasks");
                Task.saveTasks(tasks.getResults().iterator(), (AppCompatActivity) getActivity());
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Sends the app version to the server once for each change in version. The new version is
     * stored in preferences before the request, so a failed patch is not retried until the version
     * changes again.
     */
    private void patchUserAppVersion() {
        SharedPreferences myPrefs = Objects.requireNonNull(mContext).getSharedPreferences("DrivianProPrefs",
                Context.MODE_PRIVATE);
        // On first run nothing is stored, the default never matches a real version, and the patch
        // is sent.
        String currentVersion = myPrefs.getString("current_version", "");
        if (!currentVersion.equals(Utils.getVersion(mContext))) {
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString("current_version", Utils.getVersion(mContext));
            editor.apply();
            Map<String, String> body = new HashMap<>();
            body.put("app_version", Utils.getVersion(mContext));
            // The patch is skipped when no user is stored, but the new version has already been
            // saved.
            if (User.getCurrentUser(mContext) != null) {
                APIService.getInstance(mContext).patchUser(User.getCurrentUser(mContext).getServerId(), body, new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        Log.e("Success", "app_version");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Failure", "app_version");
                    }
                });
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // currentTaskInfoContainer is non-null only after ButterKnife has bound the views, so no
        // refresh runs before onCreateView.
        if (isVisibleToUser) {
            if (currentTaskInfoContainer != null) {
                try {
                    // Old local task data is cleared before the refreshes below run; a parse
                    // failure is only printed and the refreshes still go ahead.
                    Task.clearOldTasksInfo();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                fetchUserMetrics();
                fetchCurrentTask();
                getOrganization(User.getCurrentUser(mContext));
                patchUserAppVersion();
            }

        }
    }

    /**
     * Asks the server for the user's in-progress task, then reads the current task back from the
     * local store and redraws the card.
     */
    public void fetchCurrentTask() {
        Map<String, String> map = new HashMap<>();
        map.put("current_status", String.format(Locale.US, "%d", Task.IN_PROGRESS));
        map.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(mContext).getServerId()));
        map.put("fields", Task.getFields());
        APIService.getInstance(mContext).getTasks(map, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                // The fragment may be detached by the time the callback runs.
                if (mContext == null) return;
                // An empty result means no task is in progress, and the card switches to its
                // no-task state.
                if (taskListResponse.getResults().size() > 0) {
                    Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity());
                    // The task comes from the local store after saving, not from the response list
                    // itself.
                    currentTask = Task.getCurrentTaskInProgress();
                    fillCurrentTaskInfoContainer();
                } else {
                    currentTask = null;
                    fillCurrentTaskInfoContainer();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // With no network answer, whatever the local store holds as in progress is shown
                // instead.
                currentTask = Task.getCurrentTaskInProgress();
                if (mContext != null) fillCurrentTaskInfoContainer();
            }
        });

    }

    /**
     * With a remembered vehicle, shows a menu to change or deselect it; without one, goes straight
     * to the vehicle list. Both routes use request code 1, which onActivityResult handles.
     */
    @OnClick(R.id.vehicleLicencePlateButton)
    void vehicleLicencePlateButton() {
        SharedPreferences settings = mContext.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        String lastSelectedVehicle = settings.getString("lastSelectedVehicle", "");
        Vehicle vehicle = Vehicle.getVehicleByResourceURI(lastSelectedVehicle);
        if (vehicle != null) {
            PopupMenu popupMenu = new PopupMenu(mContext, vehicleLicencePlate);
            popupMenu.getMenuInflater().inflate(R.menu.menu_dashboard_vehicle, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.changeVehicle:
                        Intent newIntent = new Intent(getActivity(), VehiclesList.class);
                        newIntent.putExtra("requestCode", VehiclesList.SELECT);
                        startActivityForResult(newIntent, 1);
                        return true;
                    case R.id.deselectVehicle:
                        // Deselecting clears both the active vehicle and the remembered one, so
                        // the plate then shows "-".
                        DrivingUtils.setLastSelectedVehicle(mContext, "");
                        DrivingUtils.setVehicle(mContext, null);
                        changeDrivingButtonValue(false);
                        return true;
                    default:
                        return false;
                }
            });

            popupMenu.show();
        } else {
            Intent intent = new Intent(getActivity(), VehiclesList.class);
            intent.putExtra("requestCode", VehiclesList.SELECT);
            startActivityForResult(intent, 1);
        }

    }

    /**
     * The event is always logged once without parameters; when a task is set, it is logged again
     * with the task id and the task screen opens.
     */
    @OnClick(R.id.currentTaskLabel)
    void currentTaskLabel() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_current_task", null);

        if (currentTask != null) {
            Bundle params = new Bundle();
            params.putString("task", currentTask.getServerId() + "");
            AnalyticsEvents.getInstance(mContext).logEvent("dashboard_current_task", params);
            Intent intent = new Intent(getActivity(), TaskActivity.class);
            intent.putExtra("task", currentTask.getServerId());
            startActivity(intent);
        }
    }

    /**
     * Options 1, 2 and 3 in the click handlers here pick which of today's lists MainActivity shows
     * (completed, remaining or overdue) before it switches to pager tab 1; without task permission
     * a dialog is shown instead.
     */
    @OnClick(R.id.completedClick)
    void completedClick() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_completed", null);
        if (Permission.hasTasksPermission()) {
            ((MainActivity) requireActivity()).setTodayOverviewOption(1);
            ((MainActivity) getActivity()).changePagerTab(1);
        } else  Utils.showPermissionDialog(getActivity());
    }

    @OnClick(R.id.remainingClick)
    void remainingClick() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_remaining", null);
        if (Permission.hasTasksPermission()) {
            ((MainActivity) requireActivity()).setTodayOverviewOption(2);
            ((MainActivity) getActivity()).changePagerTab(1);
        } else  Utils.showPermissionDialog(getActivity());
    }

    @OnClick(R.id.offScheduleClick)
    void offScheduleClick() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_overdue", null);
        if (Permission.hasTasksPermission()) {
            ((MainActivity) requireActivity()).setTodayOverviewOption(3);
            ((MainActivity) getActivity()).changePagerTab(1);
        } else  Utils.showPermissionDialog(getActivity());
    }

    /**
     * Shows the plate of the vehicle stored by DrivingUtils, or "-" when none is stored or none is
     * found for its URI.
     */
    private void setVehicleLicencePlate() {
        Vehicle vehicle = Vehicle.getVehicleByResourceURI(DrivingUtils.getVehicle(mContext));
        if (vehicle != null) {
            vehicleLicencePlate.setText(vehicle.getLicencePlate());
        } else {
            vehicleLicencePlate.setText("-");
        }
    }

    /**
     * Needs bound views and an attached context. It shows cached data first, then asks for fresh
     * metrics.
     */
    void init() {
        User currentUser = User.getCurrentUser(mContext);
        userNameTextView.setText(currentUser.getName());
        // Registered as not exported, so only broadcasts from this app reach it.
        receiver = new DashboardReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrafen.drivianproandroid.STOPPED_WORKING");
        ContextCompat.registerReceiver(mContext, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        setVehicleLicencePlate();
        // The switch starts out showing the stored on-job mode.
        jobModeSwitch.setChecked(DrivingUtils.getOnJobMode(mContext));
        if ("com.zalrafen.driviantasksctt".toLowerCase().contains("ctt")) {
            // When the stored mode is on job, the trip service is started again with the
            // dashboard.
            if (DrivingUtils.getOnJobMode(mContext)) {
                startTripService();
            }
        }
        vehicleLicencePlateButton.setVisibility("com.zalrafen.driviantasksctt".toLowerCase().contains("ctt") ? View.GONE : View.GONE);
        // Swallow drag gestures so the switch only toggles on a tap
        jobModeSwitch.setOnTouchListener((view, motionEvent) -> motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE);
        // When the click listener runs, isChecked already holds the new state. Turning the mode
        // off always asks for confirmation; turning it on first needs location permission and GPS,
        // and otherwise the switch is flipped back and the permissions screen opens.
        jobModeSwitch.setOnClickListener(view -> {
            if (!jobModeSwitch.isChecked()) {
                onWorkDialog();
            } else {
                if (Utils.hasLocationPermissions(mContext) && Utils.checkHasGpsEnabled(getActivity())) {
                    onWorkDialog();
                } else {
                    jobModeSwitch.setChecked(!jobModeSwitch.isChecked());
                    Intent intent = new Intent(mContext, PermissionsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

            }

        });
        // Cached metrics are drawn before fetchUserMetrics so the counts are not empty while the
        // request runs.
        userMetrics = Metrics.getMetrics();
        fetchUserMetrics();
        fillTodayOverview();
        fillCurrentTaskInfoContainer();
    }

    /**
     * From Android O, a service started in the background must be started as a foreground service,
     * and it must then call startForeground soon after.
     */
    private void startTripService() {
        Intent intent = new Intent(getActivity(), TripService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
    }

    /**
     * Confirms the switch's new state. The dialog can close only through its buttons: yes applies
     * the switch state and no flips the switch back. The text asks whether to start or end the
     * workday, depending on the switch.
     */
    private void onWorkDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(requireActivity());
        builder.title(R.string.job_mode);
        builder.content(String.format("Pretende %s seu dia de trabalho?", jobModeSwitch.isChecked() ? "dar início ao" : "concluir o"));
        builder.positiveText(R.string.yes);
        builder.negativeText(R.string.no);
        builder.canceledOnTouchOutside(false);
        builder.cancelable(false);
        builder.onPositive((dialog, which) -> {
            changeOnJobState(jobModeSwitch.isChecked());
        });
        builder.onNegative((dialog, which) -> {
            jobModeSwitch.setChecked(!jobModeSwitch.isChecked());
        });
        builder.theme(Theme.LIGHT);
        builder.show();
    }

    /**
     * Fetches the user's organization, stores its emergency phone and default SMS in preferences
     * while still attached, and replaces the stored current organization with it.
     */
    private void getOrganization(final User user) {
        Objects.requireNonNull(APIService.getInstance(mContext)).getOrganization(Utils.getPathFromURL(user.getOrganization()), new Callback<Organization>() {
            @Override
            public void success(Organization organization, Response response) {
                if (mContext != null) {
                    SharedPreferences.Editor editor = Objects.requireNonNull(mContext).getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("centralNumber", organization.getEmergency_phone());
                    editor.putString("defaultSms", organization.getDefaultSms());
                    editor.apply();
                }
                Organization oldOrganization = Organization.getCurrentOrganization();
                // The old record is deleted before the new one is saved, so getCurrentOrganization
                // then returns the fresh copy. This runs even after detaching.
                if (oldOrganization != null) {
                    oldOrganization.delete();
                }
                organization.save();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Each view is checked for null because a metrics callback can run before the views are bound.
     */
    private void fillTodayOverview() {
        if (completedTasksTextView != null) {
            completedTasksTextView.setText(String.valueOf(userMetrics.getCompletedTasks()));
        }
        // Remaining tasks are total minus completed, floored at zero. For example, 3 total and 5
        // completed gives -2, which shows as 0.
        int remainingTasks = userMetrics.getTotalTasks() - userMetrics.getCompletedTasks();
        remainingTasks = remainingTasks < 0 ? 0 : remainingTasks;
        if (remainingTasksTextView != null) {
            remainingTasksTextView.setText(String.valueOf(remainingTasks));
        }
        if (offScheduleTasksTextView != null) {
            offScheduleTasksTextView.setText(String.valueOf(userMetrics.getRemainingOffScheduleTasks()));
        }
    }

    /**
     * Requires currentTask to be non-null; it is called only from fillCurrentTaskInfoContainer's
     * non-null branch.
     */
    private void fillCurrentTaskInfo() {
        dateView.setVisibility(View.VISIBLE);
        if (currentTask.isOnSchedule()) {
            currentTaskOverdue.setText("-");
            currentTaskOverdue.setTextColor(ContextCompat.getColor(Objects.requireNonNull(mContext), R.color.lightText));
        } else {
            currentTaskOverdue.setTextColor(ContextCompat.getColor(Objects.requireNonNull(mContext), R.color.current_task_off_schedule));
            // Overdue time is the current epoch seconds minus the scheduled end in seconds. A task
            // due at T, viewed at T+5400, passes 5400 to getTimeFromSeconds.
            currentTaskOverdue.setText(Utils.getTimeFromSeconds((System.currentTimeMillis() / 1000L) - currentTask.getScheduledEndDatetime()));
        }
        currentTaskType.setText(currentTask.getTypeName());
        currentTaskID.setText(String.format(Locale.getDefault(), "%s", currentTask.getServerId()));

        if (currentTask.getLocation() != null) {
            currentTaskLocationName.setText(currentTask.getLocation().getName());
            currentTaskLocationAddress.setText(currentTask.getLocation().getLocation());
        } else {
            currentTaskLocationName.setText("-");
            currentTaskLocationAddress.setText("-");
        }
        // A task without a location gives no timezone, and the default one is used.
        onScheduleView.setText(Utils.getDateAndTimeForView(requireActivity(), currentTask.getScheduledEndDatetime(), true, true, currentTask.getLocation() != null ? currentTask.getLocation().getTimezone() : null));
    }

    private void setGoToCurrentTaskButton() {
        goToCurrentTaskButton.setVisibility(View.VISIBLE);
        // The listener reads currentTask when it is clicked, not when it is set, so it opens
        // whatever task is current at that moment.
        goToCurrentTaskButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), TaskActivity.class);
            // Passes the server id under "task", as currentTaskLabel does.
            intent.putExtra("task", currentTask.getServerId());
            startActivity(intent);
        });
    }

    /**
     * The missing-permission message takes priority over both the no-task state and the task
     * details, and it returns before currentTask is looked at.
     */
    private void fillCurrentTaskInfoContainer() {
        if (!Permission.hasTasksPermission()) {
            goToCurrentTaskButton.setVisibility(View.GONE);
            noCurrentTaskView.setVisibility(View.VISIBLE);
            textView22.setText(R.string.tasks_permission);
            currentTaskInfoContainer.setVisibility(View.GONE);
            onScheduleView.setVisibility(View.GONE);
            return;
        }
        if (currentTask == null) {
            goToCurrentTaskButton.setVisibility(View.GONE);
            noCurrentTaskView.setVisibility(View.VISIBLE);
            textView22.setText(R.string.no_current_task);
            currentTaskInfoContainer.setVisibility(View.GONE);
            onScheduleView.setVisibility(View.GONE);
        } else {
            currentTaskInfoContainer.setVisibility(View.VISIBLE);
            onScheduleView.setVisibility(View.VISIBLE);
            fillCurrentTaskInfo();
            setGoToCurrentTaskButton();
            noCurrentTaskView.setVisibility(View.GONE);
        }
    }


    /**
     * Inner class, so it can reach the switch and changeOnJobState of the fragment that registered
     * it.
     */
    private class DashboardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zalrafen.drivianproandroid.STOPPED_WORKING".equals(Objects.requireNonNull(intent.getAction()))) {
                Log.e("STOPPED: ", "WORKING");
                // setChecked from code does not fire the switch's click listener, so the mode is
                // turned off here with no confirmation dialog. Nothing happens when the switch is
                // already off.
                if (jobModeSwitch.isChecked()) {
                    jobModeSwitch.setChecked(false);
                    changeOnJobState(false);
                }
            }
        }
    }

    /**
     * Stores and broadcasts the new mode, starts or stops the trip service, and picks the active
     * vehicle when going on job. It then reports the change to the server.
     */
    private void changeOnJobState(boolean on_job_mode) {
        DrivingUtils.setOnJobMode(requireActivity(), on_job_mode);
        DrivingUtils.broadcastOnJobMode(getActivity(), on_job_mode);
        if (on_job_mode) {
            if ("com.zalrafen.driviantasksctt".toLowerCase().contains("ctt")) {
                startTripService();
            }
            // The user's default vehicle is tried first, then the last vehicle selected on this
            // device. If neither is found, the current vehicle setting is left as it was.
            Vehicle vehicle = Vehicle.getVehicleByResourceURI(User.getCurrentUser(mContext).getDefaultVehicle());
            if (vehicle == null) {
                SharedPreferences settings = mContext.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
                vehicle = Vehicle.getVehicleByResourceURI(settings.getString("lastSelectedVehicle", ""));
            }
            if (vehicle != null) {
                DrivingUtils.setVehicle(mContext, vehicle.getResourceUri());
                DrivingUtils.setLastSelectedVehicle(mContext, vehicle.getResourceUri());
                changeDrivingButtonValue(true);
            }
        } else {
            if ("com.zalrafen.driviantasksctt".toLowerCase().contains("ctt")) {
                Intent intent = new Intent(getActivity(), TripService.class);
                mContext.stopService(intent);
            }
            changeDrivingButtonValue(false);
        }

        // On success the request record is deleted; on failure it is saved to the local store.
        ClockOutRequest clockOutRequest = new ClockOutRequest(on_job_mode, User.getCurrentUser(mContext).getResourceUri());
        Objects.requireNonNull(APIService.getInstance(mContext)).postClockOut(clockOutRequest, new Callback<ClockOutRequest>() {
            @Override
            public void success(ClockOutRequest clockOutRequestResponse, Response response) {
                Log.e("Success clockOut", "clock out");
                clockOutRequest.delete();
            }

            @Override
            public void failure(RetrofitError error) {
                clockOutRequest.save();
                Log.e("Failure clockOut", "clock out");

            }
        });

    }

    /**
     * Only refreshes the plate text, whatever isStart holds.
     */
    private void changeDrivingButtonValue(boolean isStart) {
        setVehicleLicencePlate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped before the views are bound, the same guard that setUserVisibleHint uses.
        if (currentTaskInfoContainer != null) {
            fetchUserMetrics();
            fetchCurrentTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the vehicle list launched by the plate button. Only an OK
        // result refreshes the plate.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                changeDrivingButtonValue(true);
            }
        }
    }
}
