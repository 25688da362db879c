/*
 * Shows the current user's tasks for one day, as work-plan entries in a RecyclerView and as plain
 * tasks in a ListView. refreshList, the swipe gesture and the Previous and Next handlers reset the
 * shared state (taskList, mDataList, loadDay, tasksDate) and start loading. The work-plan path has
 * getWorkPlan and createListView call each other until loadDay passes 2, so three days are fetched
 * before one draw. A dashboard count chosen in MainActivity sets loadDay to 3 instead, so
 * createListView draws its task list at once. Server results are saved locally and failed requests
 * fall back to the stored copy, while filter flags go to FilterTasksActivity and come back through
 * onActivityResult.
 */
package com.zalrafen.driviantasks.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.FilterTasksActivity;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Module;
import com.zalrafen.driviantasks.api.user.ModuleResponse;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTaskListResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanUserListResponse;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.preferences.PreferencesUtils;
import com.zalrafen.driviantasks.tasks.workplan.WorkPlanAdapter;
import com.zalrafen.driviantasks.utils.OnItemClickListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TasksFragment extends Fragment {
    /**
     * Request code for TaskActivity. onActivityResult never tests for it: every result, this one
     * included, ends in refreshList, so the list reloads after a task screen closes.
     */
    private static final int TASK_CLICKED = 100;
    @BindView(R.id.previousTextView)
    TextView previousTextView;
    @BindView(R.id.filterTextView)
    TextView filterTextView;
    @BindView(R.id.nextTextView)
    TextView nextTextView;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * One progress dialog per work-plan chain. getWorkPlan opens it only when loadDay is 0, and
     * createListView dismisses it once loadDay passes 2, so the three requests share a single
     * spinner.
     */
    MaterialDialog dialog;

    /**
     * Rebuilt over taskList on every draw in createListView; loadMoreData appends later pages to
     * the current instance.
     */
    private TaskArrayAdapter adapter;
    /**
     * Last page returned by a task-list query. Its next URL drives loadMoreData; previousFrame and
     * nextFrame set it to null, which makes loadMoreData stop paging.
     */
    private TaskListResponse currentResponse;
    /**
     * Reassigned from Organization.getCurrentOrganization on every row bind in
     * TaskArrayAdapter.getView, which reads it to decide whether the accept and refuse buttons
     * show.
     */
    private Organization organization;
    /**
     * Plain tasks drawn in listView. refreshList and the day handlers replace it with a new empty
     * list; the loaders only append to it.
     */
    private List<Task> taskList;
    /**
     * Number of work-plan requests made in the current chain. While it is 0, 1 or 2 getWorkPlan
     * requests the day at offset loadDay - 1 from tasksDate; once above 2, createListView draws
     * instead of asking for another day. The dashboard paths in refreshList set it straight to 3.
     */
    private int loadDay = 0;
    private Context mContext;
    // Filter dialog parameters
    private int sortOption;
    /**
     * Both options are 0 or 1. compileParameters turns each of the four pairs into a server
     * ordering and createListView reorders the work plan with them; any other value adds no
     * ordering.
     */
    private int orderOption;

    /**
     * Last value passed to setUserVisibleHint. It decides whether refreshList shows the permission
     * dialog and whether getTasks touches the activity menu.
     */
    private boolean isVisibleToUser;
    private TasksReceiver receiver;

    /**
     * Null means the next draw must build the RecyclerView adapter and attach the list listeners;
     * otherwise createListView only notifies it of changes.
     */
    private WorkPlanAdapter mWorkPlanAdapter;
    /**
     * Work-plan entries for tasksDate, filled by loadStoredWorkPlanDay and then trimmed and sorted
     * in createListView before the adapter shows them.
     */
    private List<WorkPlanTask> mDataList = new ArrayList<>();

    /**
     * Request code for FilterTasksActivity; onActivityResult reads the filter extras only for this
     * code with RESULT_OK.
     */
    private final int FILTER_REQUEST_CODE = 0;
    /**
     * Guards against overlapping loads: the scroll listener starts loadMoreData only while it is
     * false, and getWorkPlan sets it until a result or fallback is drawn.
     */
    private boolean isLoading = false;
    /**
     * Sent URL-encoded as the search parameter when non-empty; an empty or null value sends search
     * as an empty string.
     */
    private String searchParam = "";

    /**
     * The day shown, which Previous and Next move; refreshList sets it to today.
     */
    private Date tasksDate = Utils.addDays(new Date(), -1);

    //Filter parameters
    private boolean[] currentOperationalStatus = new boolean[4];
    /**
     * Two flags for compileParameters' on_schedule parameter: only the first set sends False, only
     * the second sends True, and equal flags leave the parameter out.
     */
    private boolean[] currentExecutionStatus = new boolean[2];
    /**
     * Two flags joined by getClassificationFilterString into the classification parameter; they
     * also filter the stored work plan in loadStoredWorkPlanDay.
     */
    private boolean[] priorityOption = new boolean[2];

    /**
     * Public no-argument constructor, which the Android framework needs to recreate the fragment
     * after a configuration change or process restart.
     */
    public TasksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tasks, container, false);
        // Binding must come before initialize, because initialize configures swipeContainer
        // through the bound field.
        ButterKnife.bind(this, view);

        initialize();
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the network callbacks, several of which check it for null before writing
        // preferences or issuing the next request.
        mContext = context;
    }

    /**
     * Registers a fresh receiver for the filter and refresh broadcasts each time the view is
     * created; onDestroyView unregisters it, so the two calls stay paired. A swipe gesture runs
     * refreshList.
     */
    void initialize() {
        receiver = new TasksReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrafen.drivianproandroid.FILTER_CLICKED");
        filter.addAction("com.zalrafen.drivianproandroid.REFRESH_LIST");
        getActivity().registerReceiver(receiver, filter);
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(this::refreshList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered with this view goes with it.
        requireActivity().unregisterReceiver(receiver);
    }

    /**
     * Runs whenever the tab's visibility changes. On becoming visible it refreshes the module
     * flags and checks permission. With permission, and only once onCreateView has bound listView,
     * every filter flag is reset to true and the list reloads. A call before the view exists does
     * nothing beyond getModules and the permission check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            getModules();
            if (!Permission.hasTasksPermission()) {
                Utils.showPermissionDialog(getActivity());
            } else {
                if (listView != null) {
                    setDefaultParameters();
                    refreshList();
                }
            }
        }
    }

    /**
     * Moves tasksDate back one day and starts a new work-plan chain from loadDay 0. Nulling
     * mWorkPlanAdapter makes createListView build an adapter holding the new day, and nulling
     * currentResponse keeps loadMoreData from paging the old query.
     */
    @OnClick(R.id.previousTextView)
    void previousFrame() {
        AnalyticsEvents.getInstance(getActivity()).logEvent("tasks_previous", null);
        tasksDate = Utils.addDays(tasksDate, -1);
        taskList = new ArrayList<>();
        currentResponse = null;
        mWorkPlanAdapter = null;
        mDataList.clear();
        loadDay = 0;
        getWorkPlan();
    }

    /**
     * Same reset as previousFrame, moving tasksDate forward one day.
     */
    @OnClick(R.id.nextTextView)
    void nextFrame() {
        AnalyticsEvents.getInstance(getActivity()).logEvent("tasks_next", null);
        tasksDate = Utils.addDays(tasksDate, 1);

        taskList = new ArrayList<>();
        currentResponse = null;
        mWorkPlanAdapter = null;
        mDataList.clear();
        loadDay = 0;
        getWorkPlan();
    }

    /**
     * Fetches the organization's modules and stores is_materials_active in the DrivianProPrefs
     * preferences when an active MATERIALS module is found. The value written is always true,
     * since the write sits inside the isActive check; a failure changes nothing.
     */
    private void getModules() {
        Objects.requireNonNull(APIService.getInstance(mContext)).getModules(new Callback<ModuleResponse>() {
            @Override
            public void success(ModuleResponse moduleResponse, Response response) {
                for (Module module : moduleResponse.getResults()) {
                    if (module.getModuleLabel().equals("MATERIALS") && module.isActive()) {
                        // The callback can arrive while the fragment has no context, so the
                        // preference write is skipped then.
                        if (mContext != null) {
                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("is_materials_active", module.isActive());
                            editor.apply();
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Handles results from both the filter screen and the task screen. A filter result with
     * RESULT_OK copies the chosen sort, order and three flag arrays back into the fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Filter", "Filter");
        if (requestCode == FILTER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                Log.e("Filter", "Filter");
                sortOption = Objects.requireNonNull(bundle).getInt("sortOption");
                orderOption = bundle.getInt("orderOption");
                currentOperationalStatus = bundle.getBooleanArray("currentOperationalStatus");
                currentExecutionStatus = bundle.getBooleanArray("currentExecutionStatus");
                priorityOption = bundle.getBooleanArray("priorityOption");
                // Clearing the dashboard overview option makes the following refreshList take the
                // work-plan path, so the new filters apply instead of a dashboard count.
                MainActivity mainActivity = (MainActivity) requireActivity();
                mainActivity.setTodayOverviewOption(0);
            }
        }
        // Reached for every request and result code, including a cancelled filter and a closed
        // task screen.
        refreshList();
    }

    /**
     * Sends the current sort, order and flag arrays so the filter screen opens with them preset;
     * the answer comes back to onActivityResult under FILTER_REQUEST_CODE.
     */
    private void setupFilter() {
        Intent intent = new Intent(getActivity(), FilterTasksActivity.class);
        intent.putExtra("sortOption", sortOption);
        intent.putExtra("orderOption", orderOption);
        intent.putExtra("currentOperationalStatus", currentOperationalStatus);
        intent.putExtra("currentExecutionStatus", currentExecutionStatus);
        intent.putExtra("priorityOption", priorityOption);

        startActivityForResult(intent, FILTER_REQUEST_CODE);
    }

    /**
     * Both loaders end here. While loadDay is 0 to 2 it asks getWorkPlan for the next day; above 2
     * it closes the chain's dialog and draws taskList into listView. It then trims and sorts
     * mDataList and builds or notifies the RecyclerView adapter. Nothing happens when mContext is
     * null, which also stops the chain.
     */
    private void createListView() {
        Log.e("LOAD: ", "" + loadDay);
        if (mContext != null) {
            if (loadDay > 2) {
                Utils.dismissProgressDialog(dialog);
                isVisible();
                // The tasks of a dashboard count (taskList) show in the list view, over the plan.
                adapter = new TaskArrayAdapter(mContext, taskList);
                listView.setAdapter(adapter);
                listView.setVisibility(taskList.isEmpty() ? View.GONE : View.VISIBLE);
                // The empty view shows only when both lists are empty; trimming and sorting
                // mDataList happen only in the other branch.
                if (taskList.size() == 0 && mDataList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // Drops work-plan entries whose type string is 4, 0 or 3; an iterator is used
                    // because removing inside a for-each loop would throw
                    // ConcurrentModificationException.
                    for (Iterator<WorkPlanTask> iterator = mDataList.iterator(); iterator.hasNext(); ) {
                        WorkPlanTask workPlanTask = iterator.next();
                        if(workPlanTask.getType().equals("4") || workPlanTask.getType().equals("0") || workPlanTask.getType().equals("3")) {
                            // Remove the current element from the iterator and the list.
                            iterator.remove();
                        }
                    }
                    // First puts the entries into the natural order WorkPlanTask defines; the
                    // branches below start from it.
                    Collections.sort(mDataList);
                    // The chosen sort, as compileParameters orders it: by priority (then time), or
                    // by time descending.
                    if (sortOption == 1) {
                        // List.sort is stable, so entries with equal classification keep the
                        // natural order. With orderOption 1 the key is negated: classifications 1,
                        // 0, 1 become keys -1, 0, -1 and sort as 1, 1, 0.
                        mDataList.sort(Comparator.comparingInt(w -> orderOption == 1 ? -w.getTask().getClassification() : w.getTask().getClassification()));
                    } else if (orderOption == 1) {
                        // With the default sort, order 1 just reverses the natural order; order 0
                        // keeps it.
                        Collections.reverse(mDataList);
                    }
                }

                // First draw after a reset builds the adapter and attaches the list listeners. The
                // day string given to WorkPlanAdapter is fixed at this point, which is why
                // previousFrame and nextFrame null the adapter.
                if (mWorkPlanAdapter == null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                    recyclerView.setHasFixedSize(true);
                    mWorkPlanAdapter = new WorkPlanAdapter(mDataList, Utils.getYYYY_MM_DD(tasksDate), new OnItemClickListener() {
                        @Override
                        public void onItemClick(final Task task) {
                            // A click fetches the full task with the standard field list and saves
                            // it locally under the user's organization before opening TaskActivity
                            // with its id and the shown day.
                            if (task != null) {
                                final MaterialDialog dialog = Utils.createProgressDialog(mContext);
                                Map<String, String> parameters = new HashMap<>();
                                parameters.put("fields", Task.getFields());
                                APIService.getInstance(mContext).getTask(String.valueOf(task.getServerId()), parameters, new Callback<Task>() {
                                    @Override
                                    public void success(Task task, Response response) {
                                        Task.saveTask(task, mContext, User.getCurrentUser(mContext).getOrganization());
                                        Intent intent = new Intent(mContext, TaskActivity.class);
                                        intent.putExtra("task", task.getServerId());
                                        intent.putExtra("day", Utils.getYYYY_MM_DD(tasksDate));
                                        Utils.dismissProgressDialog(dialog);
                                        startActivityForResult(intent, TASK_CLICKED);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // The task screen opens even when the fetch fails, using
                                        // the clicked task's id and whatever copy is stored
                                        // locally.
                                        Intent intent = new Intent(getActivity(), TaskActivity.class);
                                        intent.putExtra("task", task.getServerId());
                                        intent.putExtra("day", Utils.getYYYY_MM_DD(tasksDate));
                                        Utils.dismissProgressDialog(dialog);
                                        startActivityForResult(intent, TASK_CLICKED);
                                    }
                                });
                            }
                        }
                    });
                    recyclerView.setAdapter(mWorkPlanAdapter);
                    // Attached once per adapter build and kept across redraws because it sits on
                    // listView itself.
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            // The last row is visible when first plus visible equals total: rows
                            // 10 to 14 shown of 15 gives 10 + 5 == 15, so the next page loads, at
                            // most once while isLoading is set.
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                if (!isLoading) {
                                    isLoading = true;
                                    loadMoreData();
                                }
                            }
                            // Swipe-to-refresh is enabled only when the first row's top is at or
                            // below the list's top edge, so a pull gesture while scrolled down
                            // scrolls the list instead of refreshing.
                            int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                                    0 : listView.getChildAt(0).getTop();
                            swipeContainer.setEnabled(topRowVerticalPosition >= 0);
                        }
                    });

                    // Opens the tapped task from taskList by position; the progress dialog is
                    // created and dismissed before the activity starts.
                    listView.setOnItemClickListener((parent, view, position, id) -> {
                        MaterialDialog dialog = Utils.createProgressDialog(mContext);
                        Intent intent = new Intent(getActivity(), TaskActivity.class);
                        intent.putExtra("task", taskList.get(position).getServerId());
                        intent.putExtra("day", Utils.getYYYY_MM_DD(tasksDate));
                        Utils.dismissProgressDialog(dialog);
                        startActivityForResult(intent, TASK_CLICKED);
                    });
                    checkListPosition();
                } else {
                    // Later draws only notify the existing adapter, then broadcast NEW_FENCES and
                    // scroll to the current entry.
                    mWorkPlanAdapter.notifyDataSetChanged();
                    Intent intentNewFences = new Intent("com.zalrafen.drivianproandroid.NEW_FENCES");
                    mContext.sendBroadcast(intentNewFences);
                    checkListPosition();
                }
            } else {
                Log.e("LOAD", "MORE");
                // loadDay is still 0 to 2, so the chain asks for its next day.
                getWorkPlan();
            }
        }
    }

    /**
     * Scrolls the plan to the last entry whose scheduled start has already passed, comparing
     * against the current time in seconds. The loop stops at index 1, so index 0 is never a scroll
     * target.
     */
    private void checkListPosition() {
        Date date = new Date();
        long time = date.getTime() / 1000L;
        Log.e("TIME: ", "" + time);
        // Example: now is 1000 and starts are 900, 950, 1200; index 2 is skipped because 1200 >
        // 1000, index 1 matches since 950 <= 1000, and the list scrolls to it.
        for (int i = mDataList.size() - 1; i > 0; i--) {
            WorkPlanTask mWorkPlanTask = mDataList.get(i);
            Log.e("TASK TIME: ", "" + mWorkPlanTask.getTask().getScheduledStartDatetime());
            if (mWorkPlanTask.getTask().getScheduledStartDatetime() <= time) {
                Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Builds the server query for getTasks from the user id, field list, sort pair, filter flags,
     * tasksDate and search text. It also sets filterTextView to tasksDate in the user's chosen
     * date format, so each call updates the header.
     */
    private Map<String, String> compileParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(mContext).getServerId()));
        parameters.put("fields", Task.getFields());
        // Sort 0 orders by expected arrival, task set and schedule, and order 1 negates those
        // keys. Sort 1 leads with classification, negated for order 1, then by time.
        if (sortOption == 0 && orderOption == 0) {
            parameters.put("ordering", "expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime,-classification");
        } else if (sortOption == 0 && orderOption == 1) {
            parameters.put("ordering", "-expected_arrival_datetime,-task_set_id,-task_set_index,-scheduled_start_datetime,-classification");
        } else if (sortOption == 1 && orderOption == 0) {
            parameters.put("ordering", "classification,expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime");
        } else if (sortOption == 1 && orderOption == 1) {
            parameters.put("ordering", "-classification,expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime");
        }
        parameters.put("current_status", getStatusFilterString());
        // Example: flags {true, false} send on_schedule=False, {false, true} send True, and {true,
        // true} or {false, false} send nothing.
        if (currentExecutionStatus[0] && !currentExecutionStatus[1]) {
            parameters.put("on_schedule", "False");
        } else if (!currentExecutionStatus[0] && currentExecutionStatus[1]) {
            parameters.put("on_schedule", "True");
        }
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        parameters.put("classification", getClassificationFilterString());
        // Today is sent as only_today; any other day becomes a range whose bounds are the day in
        // yyyy-MM-dd form followed by +00:00:00 and +23:59:59.
        if (DateUtils.isToday(tasksDate.getTime())) {
            parameters.put("only_today", "True");
        } else {
            parameters.put("max_scheduled_start_datetime", df.format(tasksDate) + "+23:59:59");
            parameters.put("min_scheduled_start_datetime", df.format(tasksDate) + "+00:00:00");
        }

        SharedPreferences sharedPreferences = Objects.requireNonNull(mContext).getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        int currentDateFormat = sharedPreferences.getInt("dateFormat", 0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PreferencesUtils.getDateFormat(currentDateFormat), Locale.getDefault());
        filterTextView.setText(simpleDateFormat.format(tasksDate));

        if (searchParam != null && searchParam.length() > 0) {
            try {
                // The search text is URL-encoded as UTF-8; if encoding throws, the search
                // parameter is left out of the map.
                parameters.put("search", URLEncoder.encode(searchParam, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            parameters.put("search", "");
        }
        return parameters;
    }

    /**
     * Joins the operational flags into a comma list, mapping indexes 0, 1, 2 and 3 to the codes 0,
     * 2, 3 and 4. Example: {true, false, true, true} gives "0,3,4"; all false gives an empty
     * string.
     */
    private String getStatusFilterString() {
        String currentStatusString = "";
        if (currentOperationalStatus[0]) {
            currentStatusString += "0";
        }
        if (currentOperationalStatus[1]) {
            // The comma is added only when the string already holds a code, so the result never
            // starts with one.
            if (currentStatusString.length() == 0) {
                currentStatusString += "2";
            } else {
                currentStatusString += ",2";
            }
        }
        if (currentOperationalStatus[2]) {
            if (currentStatusString.length() == 0) {
                currentStatusString += "3";
            } else {
                currentStatusString += ",3";
            }
        }
        if (currentOperationalStatus[3]) {
            if (currentStatusString.length() == 0) {
                currentStatusString += "4";
            } else {
                currentStatusString += ",4";
            }
        }
        return currentStatusString;
    }

    /**
     * Joins the two priority flags into a comma list of 0 and 1: both set gives "0,1", only the
     * second gives "1", neither gives an empty string.
     */
    private String getClassificationFilterString() {
        String classificationString = "";
        if (priorityOption[0]) {
            classificationString += "0";
        }
        if (priorityOption[1]) {
            if (classificationString.length() == 0) {
                classificationString += "1";
            } else {
                classificationString += ",1";
            }
        }
        return classificationString;
    }

    /**
     * This resets the collected lists and loadDay so that the three-day work-plan chain starts
     * again from day zero, on today. A count opened from the dashboard (1 completed, 2 remaining,
     * 3 off schedule) lists those tasks of today instead, drawn without the chain.
     */
    public void refreshList() {
        if (Permission.hasTasksPermission()) {
            Log.e("Filter", "Filter3");
            taskList = new ArrayList<>();
            mDataList.clear();
            loadDay = 0;
            tasksDate = new Date();
            // MainActivity's option picks the source: 1, 2 and 3 load dashboard counts with
            // loadDay at 3 so createListView draws them without the chain, and any other value
            // runs the work plan.
            int todayOverviewOption = ((MainActivity) requireActivity()).getTodayOverviewOption();
            if (todayOverviewOption == 1) {
                loadDay = 3;
                getTodayCompletedTasks();
            } else if (todayOverviewOption == 2) {
                loadDay = 3;
                getTodayRemainingTasks();
            } else if (todayOverviewOption == 3) {
                loadDay = 3;
                getTodayOffScheduleTasks();
            } else {
                getWorkPlan();
            }
        } else {
            // Without permission nothing loads, so the refresh spinner is stopped here; the dialog
            // appears only while the tab is visible.
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
            if (isVisibleToUser) {
                Utils.showPermissionDialog(getActivity());
            }
        }
    }

    /**
     * Lists the tasks completed today. It presets the status filter to the first flag only, then
     * reads them locally or from the server. Either way they are appended to taskList and drawn at
     * once, since refreshList set loadDay to 3.
     */
    private void getTodayCompletedTasks() {
        filterTextView.setText(R.string.today);
        setTodayCompletedTasksFilters();
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.setTasksFragmentMenu(true);
        final MaterialDialog dialog = Utils.createProgressDialog(getActivity());
        String organizationId = User.getCurrentUser(mContext).getOrganization();
        // Status requests stored locally for this organization with a timestamp after the start of
        // today (getTodayTimestamp scaled by 1000) switch to the local list while
        // uploadOfflineInfo sends them.
        if (Select.from(TaskStatusRequest.class).
                where(Condition.prop("organization").eq(organizationId)).
                and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count() > 0) {
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            emptyView.setVisibility(View.GONE);
            taskList.addAll(Objects.requireNonNull(Task.getTodayCompletedTasks(getActivity())));
            createListView();
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
            Utils.dismissProgressDialog(dialog);
        } else {
            Map<String, String> parameters = new HashMap<>();
            // The today parameter follows the organization's include-previous-tasks setting; the
            // status filter is the CLOSED code, ordered by end date.
            parameters.put("today", Organization.getCurrentOrganization().isIncludePreviousTasks() ? "True" : "False");
            parameters.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(mContext).getServerId()));
            parameters.put("current_status", String.format(Locale.US, "%d", Task.CLOSED));
            parameters.put("ordering", "end_date");
            parameters.put("fields", Task.getFields());

            APIService.getInstance(getActivity()).getTasks(parameters, new Callback<TaskListResponse>() {
                @Override
                public void success(TaskListResponse taskListResponse, Response response) {
                    emptyView.setVisibility(View.GONE);
                    // Keeping the response lets loadMoreData page through further results from its
                    // next URL.
                    currentResponse = taskListResponse;
                    taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // On a network failure the same list is read from local storage so the screen
                    // still shows something.
                    emptyView.setVisibility(View.GONE);
                    taskList.addAll(Objects.requireNonNull(Task.getTodayCompletedTasks(getActivity())));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(dialog);
                }
            });
        }
    }

    /**
     * Lists today's remaining tasks: the status flags are preset to the last three, and the server
     * query asks for today's in-progress, suspended and assigned tasks ordered like the default
     * sort. Pending local status requests switch to the stored list, as in getTodayCompletedTasks.
     */
    private void getTodayRemainingTasks() {
        filterTextView.setText(R.string.today);
        setTodayRemainingTasksFilters();
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.setTasksFragmentMenu(true);
        final MaterialDialog dialog = Utils.createProgressDialog(getActivity());
        String organizationId = User.getCurrentUser(mContext).getOrganization();
        if (Select.from(TaskStatusRequest.class).
                where(Condition.prop("organization").eq(organizationId)).
                and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count() > 0) {
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            emptyView.setVisibility(View.GONE);
            taskList.addAll(Objects.requireNonNull(Task.getTodayRemainingTasks(getActivity())));
            createListView();
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
            Utils.dismissProgressDialog(dialog);
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("only_today", "True");
            parameters.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(mContext).getServerId()));
            parameters.put("current_status", String.format(Locale.US, "%d,%d,%d", Task.IN_PROGRESS, Task.SUSPENDED, Task.ASSIGNED));
            parameters.put("ordering", "expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime,-classification");
            parameters.put("fields", Task.getFields());

            APIService.getInstance(getActivity()).getTasks(parameters, new Callback<TaskListResponse>() {
                @Override
                public void success(TaskListResponse taskListResponse, Response response) {
                    emptyView.setVisibility(View.GONE);
                    currentResponse = taskListResponse;
                    taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network failure falls back to the locally stored remaining tasks.
                    emptyView.setVisibility(View.GONE);
                    taskList.addAll(Objects.requireNonNull(Task.getTodayRemainingTasks(getActivity())));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(dialog);
                }
            });
        }
    }

    /**
     * Lists today's tasks that are off schedule: same statuses as getTodayRemainingTasks plus
     * on_schedule=False, ordered by scheduled end and then by classification descending. The
     * execution flags are preset to the first only, matching that on_schedule value.
     */
    private void getTodayOffScheduleTasks() {
        filterTextView.setText(R.string.today);
        setTodayOffScheduleTasksFilters();
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.setTasksFragmentMenu(true);
        final MaterialDialog dialog = Utils.createProgressDialog(getActivity());
        String organizationId = User.getCurrentUser(mContext).getOrganization();
        if (Select.from(TaskStatusRequest.class).
                where(Condition.prop("organization").eq(organizationId)).
                and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count() > 0) {
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            emptyView.setVisibility(View.GONE);
            taskList.addAll(Objects.requireNonNull(Task.getTodayOffScheduleTasks(getActivity())));
            createListView();
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
            Utils.dismissProgressDialog(dialog);
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("only_today", "True");
            parameters.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(mContext).getServerId()));
            parameters.put("on_schedule", "False");
            parameters.put("current_status", String.format(Locale.US, "%d,%d,%d", Task.IN_PROGRESS, Task.SUSPENDED, Task.ASSIGNED));
            parameters.put("ordering", "scheduled_end_datetime,-classification");
            parameters.put("fields", Task.getFields());

            APIService.getInstance(getActivity()).getTasks(parameters, new Callback<TaskListResponse>() {
                @Override
                public void success(TaskListResponse taskListResponse, Response response) {
                    emptyView.setVisibility(View.GONE);
                    currentResponse = taskListResponse;
                    taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network failure falls back to the locally stored off-schedule tasks.
                    emptyView.setVisibility(View.GONE);
                    taskList.addAll(Objects.requireNonNull(Task.getTodayOffScheduleTasks(getActivity())));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(dialog);
                }
            });
        }
    }

    private void getWorkPlan() {
        // Only the first request of a chain opens the dialog, so one spinner covers all three
        // days.
        if (loadDay == 0) {
            dialog = Utils.createProgressDialog(requireActivity());
        }
        // Work plans are fetched one day per call for three consecutive calls (loadDay 0, 1 and
        // 2): the day before tasksDate, tasksDate and the day after, each stored under its own day
        // and only tasksDate's listed. Each call bumps loadDay before its request goes out. The
        // callbacks then reach createListView, which calls back here until loadDay passes 2. A
        // refresh therefore makes exactly three work-plan requests before the list is drawn once.
        if (loadDay <= 2) {
            Log.e("Filter", "Filter4");
            isLoading = true;
            Map<String, String> parameters = new HashMap<>();
            DateUtils.isToday(tasksDate.getTime());

            SharedPreferences sharedPreferences = Objects.requireNonNull(mContext).getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
            int currentDateFormat = sharedPreferences.getInt("dateFormat", 0);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PreferencesUtils.getDateFormat(currentDateFormat), Locale.getDefault());
            filterTextView.setText(simpleDateFormat.format(tasksDate));
            // Offset is loadDay - 1: loadDay 0 asks for the day before tasksDate, 1 for tasksDate
            // itself, 2 for the day after, each as yyyy-MM-dd.
            final String day = Utils.getYYYY_MM_DD(Utils.addDays(new Date(tasksDate.getTime()), loadDay - 1));
            parameters.put("date", day);
            parameters.put("has_group", "False");
            // Incremented before the request goes out, so the callbacks, which all lead back to
            // createListView, see the next day's value.
            loadDay = loadDay + 1;


            APIService.getInstance(mContext).getWorkPlan(parameters, new Callback<WorkPlanResponse>() {
                @Override
                public void success(WorkPlanResponse workPlanResponse, Response response) {
                    // The chain uses the first work plan of the day and then its first user; a
                    // count of 0 at either level skips storage and goes straight to
                    // createListView, so nothing is added for that day.
                    if (workPlanResponse.getCount() > 0 && mContext != null) {
                        APIService.getInstance(mContext).getWorkPlanUser(workPlanResponse.getResults().get(0).getServerId(), new Callback<WorkPlanUserListResponse>() {
                            @Override
                            public void success(WorkPlanUserListResponse workPlanUserListResponse, Response response) {
                                if (workPlanUserListResponse.getCount() > 0 && mContext != null) {
                                    APIService.getInstance(mContext).getWorkPlanUserTasks(workPlanResponse.getResults().get(0).getServerId(),
                                            workPlanUserListResponse.getResults().get(0).getServerId(),new Callback<WorkPlanTaskListResponse>() {
                                                @Override
                                                public void success(WorkPlanTaskListResponse workPlanTaskListResponse, Response response) {
                                                    if (emptyView != null) {
                                                        emptyView.setVisibility(View.GONE);
                                                    }
                                                    // Each task embedded in the plan is saved locally,
                                                    // so TaskActivity and the offline fallbacks can find
                                                    // it by id.
                                                    for (WorkPlanTask mWorkPlanTask: workPlanTaskListResponse.getResults()) {
                                                        if (mWorkPlanTask.getTask() != null) {
                                                            Task.saveTask(mWorkPlanTask.getTask(), mContext, User.getCurrentUser(mContext).getOrganization());
                                                        }
                                                    }

                                                    // The day's entries are stored as a WorkPlanDay
                                                    // keyed by the day string and then read back through
                                                    // loadStoredWorkPlanDay, so online and offline
                                                    // results take the same filtered path.
                                                    WorkPlanDay mWorkPlanDay = new WorkPlanDay();
                                                    mWorkPlanDay.setDay(day);
                                                    mWorkPlanDay.setWorkPlan(WorkPlanDay.createWorkPlanString(workPlanTaskListResponse.getResults()));

                                                    WorkPlanDay.saveWorkPlanDay(mWorkPlanDay);
                                                    loadStoredWorkPlanDay(day);
                                                    if (swipeContainer != null) {
                                                        swipeContainer.setRefreshing(false);
                                                    }
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // Any failure in the three-step chain reads whatever
                                                    // plan was stored earlier for the same day.
                                                    loadStoredWorkPlanDay(day);
                                                }
                                            });
                                } else {
                                    // The plan has no user entry, so the chain moves on to the
                                    // next day with nothing added.
                                    isLoading = false;
                                    createListView();
                                    if (swipeContainer != null) {
                                        swipeContainer.setRefreshing(false);
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                loadStoredWorkPlanDay(day);
                            }
                        });
                    } else {
                        // No work plan exists for this day; the chain moves on with nothing added.
                        isLoading = false;
                        createListView();
                        if (swipeContainer != null) {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    loadStoredWorkPlanDay(day);
                }
            });
        } else {
            // This branch is reached when a caller enters with loadDay already above 2. The list
            // is then redrawn straight away from mDataList with no new request.
            loadDay = loadDay + 1;
            createListView();
        }
    }

    /**
     * This reads the stored work plan for the given day, filtered by the current flags, and
     * appends it to mDataList when it is the day shown (tasksDate). If nothing is stored for that
     * day, the empty view is shown. isLoading is cleared before createListView so that the chain
     * can continue.
     */
    private void loadStoredWorkPlanDay(String day) {
        WorkPlanDay mWorkPlanDay = WorkPlanDay.getWorkPlanDay(day);
        if (mWorkPlanDay != null) {
            // Only the day equal to tasksDate adds entries; the neighbouring days are fetched and
            // stored but not listed. The filter flags apply when reading, not when storing.
            if (day.equals(Utils.getYYYY_MM_DD(tasksDate))) {
                mDataList.addAll(mWorkPlanDay.getFilteredWorkPlanTasks(currentOperationalStatus, currentExecutionStatus, priorityOption));
            }
            emptyView.setVisibility(View.GONE);
        } else {
            // Shown for a day with nothing stored; the final draw in createListView sets the empty
            // view again from the two lists.
            emptyView.setVisibility(View.VISIBLE);
        }
        isLoading = false;
        createListView();
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }


    /**
     * Loads a task page with compileParameters and appends the saved results to taskList without
     * clearing it, then draws and hides the soft keyboard. Within this class it is called only
     * from loadMoreData's failure handler.
     */
    private void getTasks() {
        if (isVisibleToUser) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setTasksFragmentMenu(true);
        }
        final MaterialDialog dialog = Utils.createProgressDialog(requireActivity());
        APIService.getInstance(getActivity()).getTasks(compileParameters(), new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                Log.e("Result: ","Success");
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                currentResponse = taskListResponse;
                taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                createListView();
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
                Utils.dismissProgressDialog(dialog);
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Result: ","error: " + error.getMessage());
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    // The fallback queries local storage with a rebuilt parameter map for the
                    // current user; it runs only while the view is bound, as emptyView is checked
                    // first.
                    taskList.addAll(Task.getTasks(compileParameters(), User.getCurrentUser(mContext).getServerId(), getActivity()));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(dialog);
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
    }

    /**
     * Turns every flag on, so the status filter is "0,2,3,4", classification is "0,1", and
     * on_schedule is left out of queries.
     */
    private void setDefaultParameters() {
        currentOperationalStatus[0] = true;
        currentOperationalStatus[1] = true;
        currentOperationalStatus[2] = true;
        currentOperationalStatus[3] = true;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = true;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Preset for the completed count: only the first operational flag, which getStatusFilterString
     * sends as code 0, with every execution and priority flag on.
     */
    private void setTodayCompletedTasksFilters() {
        currentOperationalStatus[0] = true;
        currentOperationalStatus[1] = false;
        currentOperationalStatus[2] = false;
        currentOperationalStatus[3] = false;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = true;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Preset for the remaining count: the last three operational flags (codes 2, 3 and 4) with
     * every execution and priority flag on.
     */
    private void setTodayRemainingTasksFilters() {
        currentOperationalStatus[0] = false;
        currentOperationalStatus[1] = true;
        currentOperationalStatus[2] = true;
        currentOperationalStatus[3] = true;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = true;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Preset for the off-schedule count: same statuses as the remaining count, with only the first
     * execution flag on, which compileParameters sends as on_schedule=False.
     */
    private void setTodayOffScheduleTasksFilters() {
        currentOperationalStatus[0] = false;
        currentOperationalStatus[1] = true;
        currentOperationalStatus[2] = true;
        currentOperationalStatus[3] = true;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = false;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Requests the next page when the last response has a non-empty next URL. The URL is decoded
     * and split into a parameter map by Utils.getParamsFromURL, and the request is reissued
     * through the same getTasks endpoint.
     */
    private void loadMoreData() {
        if (currentResponse != null && currentResponse.getNext() != null && !currentResponse.getNext().equals("")) {
            String url;
            try {
                url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            final Map<String, String> parameters = Utils.getParamsFromURL(url);
            final MaterialDialog dialog = Utils.createProgressDialog(requireActivity());
            APIService.getInstance(getActivity()).getTasks(parameters, new Callback<TaskListResponse>() {
                @Override
                public void success(TaskListResponse taskListResponse, Response response) {
                    currentResponse = taskListResponse;
                    // New rows go into the existing adapter rather than a rebuilt one, so the list
                    // keeps its scroll position; isLoading is cleared so the next bottom reach can
                    // page again.
                    adapter.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                    isVisible();
                    isLoading = false;
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed page request falls back to getTasks, which reloads with the current
                    // filters and appends to taskList.
                    getTasks();
                    Utils.dismissProgressDialog(dialog);
                }
            });
        } else {
            // No further page exists; clearing the flag lets the scroll listener check again
            // later.
            isLoading = false;
        }
    }

    /**
     * Marks the task accepted by sending a patch with is_accepted set to true, then reloads the
     * list on success or shows the network error dialog on failure.
     */
    public void acceptTask(final Task task) {
        Log.e("AcceptTask", "Accept task");
        Bundle params = new Bundle();
        params.putString("task", "" + task.getServerId());
        AnalyticsEvents.getInstance(mContext).logEvent("accept_task", null);
        final MaterialDialog dialog = Utils.createProgressDialog(getActivity());
        try {
            // The patch is built as a JSONObject and turned into a Map through Gson, which is the
            // body type patchTask takes.
            JSONObject taskPatch = new JSONObject();
            taskPatch.put("is_accepted", true);
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            Map<String, Object> taskPatched = gson.fromJson(taskPatch.toString(), type);
            APIService.getInstance(mContext).patchTask(task.getServerId(), taskPatched, new Callback<Task>() {
                @Override
                public void success(Task task, Response response) {
                    Utils.dismissProgressDialog(dialog);
                    Log.e("Accepted: ", task.isAccepted()?"YES":"NO");
                    refreshList();
                }

                @Override
                public void failure(RetrofitError error) {
                    Utils.dismissProgressDialog(dialog);
                    Log.e("Failure", "error accept task");
                    Utils.showNetworkErrorModeDialog(mContext);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses the task by posting a status change to the UNASSIGNED code for its resource URI. On
     * success the local copy is deleted before the list reloads, so it does not reappear from
     * storage.
     */
    public void cancelTask(final Task task){
        Log.e("cancelTask", "cancelTask");
        Bundle params = new Bundle();
        params.putString("task", "" + task.getServerId());
        AnalyticsEvents.getInstance(mContext).logEvent("refuse_task", null);
        final MaterialDialog dialog = Utils.createProgressDialog(getActivity());

        TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), "", Task.UNASSIGNED, null);
        APIService.getInstance(mContext).postTaskStatus(taskStatus, new Callback<TaskStatus>() {
            @Override
            public void success(TaskStatus taskStatus, Response response) {
                Task.getTaskByID(task.getServerId()).delete();
                Utils.dismissProgressDialog(dialog);
                refreshList();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Log.e("Failure", "error cancel task");
                Utils.showNetworkErrorModeDialog(mContext);
            }
        });
    }

    /**
     * Caches the row's subviews so findViewById runs once per inflated row; getView stores it as
     * the row's tag.
     */
    private static class ViewHolder {
        private TextView taskType;
        private TextView taskRole;
        private TextView taskLocation;
        private TextView taskStartLocation;
        private TextView startLocationTitle;
        private TextView taskOverdue;
        private TextView taskSchedule;
        private LinearLayout linearLayout;
        private LinearLayout backgroundLayout;
        private LinearLayout isAcceptedLayout;
        private Button acceptButton;
        private Button cancelButton;
    }

    /**
     * Binds Task objects to rows of adapter_task_list, reusing recycled rows through ViewHolder.
     */
    private class TaskArrayAdapter extends ArrayAdapter<Task> {
        private final Context context;

        TaskArrayAdapter(Context context, List<Task> values) {
            super(context, R.layout.adapter_task_list, values);
            this.context = context;
        }

        /**
         * Chooses the status icon background: closed tasks split on success, in-progress and
         * suspended have their own drawables, and unassigned, assigned and any other status share
         * the white one.
         */
        private void setCurrentStatus(View rowView, Task task) {
            ImageView taskStatusImageView = rowView
                    .findViewById(R.id.taskStatusImageView);
            switch (task.getCurrentStatus()) {
                case Task.CLOSED:
                    // completed tasks
                    if (task.isSuccessfullyCompleted()) {
                        taskStatusImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_completed_success_tasks_button));
                    } else {
                        taskStatusImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_completed_insucccess_tasks_button));
                    }
                    break;
                case Task.UNASSIGNED:
                    taskStatusImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_white_button));
                    break;
                case Task.ASSIGNED:
                    taskStatusImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_white_button));
                    break;
                case Task.IN_PROGRESS:
                    // in progress tasks
                    taskStatusImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_in_progress_tasks_button));
                    break;
                case Task.SUSPENDED:
                    // suspended tasks
                    taskStatusImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_suspended_tasks_button));
                    break;
                default:
                    taskStatusImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_white_button));
                    break;
            }
        }

        /**
         * Builds the location line from the parts present, joined by a chevron. Example: name
         * Depot, region North, road Main gives "Depot › North › Main"; without the road, "Depot ›
         * North"; without a name, just "North"; neither name nor region gives the no_location
         * text.
         */
        private String getLocationInfo(Location location) {
            if (location != null) {
                if (location.getLocationRoad() != null && location.getLocationRegion() != null && location.getName() != null) {
                    return location.getName() + "  \u203A  " + location.getLocationRegion() + "  \u203A  " + location.getLocationRoad();
                } else if (location.getLocationRegion() != null && location.getName() != null) {
                    return location.getName() + "  \u203A  " + location.getLocationRegion();
                } else if (location.getName() != null) {
                    return location.getName();
                } else if (location.getLocationRegion() != null) {
                    return location.getLocationRegion();
                } else
                    return getResources().getString(R.string.no_location);
            } else {
                return getResources().getString(R.string.no_location);
            }
        }

        /**
         * Inflates or reuses a row, then fills it from the task: accept controls, identifier,
         * role, location, schedule, overdue label, seen highlight and status icon.
         */
        @Override
        public @NonNull
        View getView(int position,
                     View convertView, @NonNull ViewGroup parent) {
            organization = Organization.getCurrentOrganization();
            View rowView = convertView;
            ViewHolder holder;
            // A null convertView means a new row: inflate it and look up each subview once;
            // recycled rows take the holder from their tag.
            if (rowView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_task_list, parent, false);


                holder.linearLayout = rowView.findViewById(R.id.cell_linear_layout);
                holder.taskType = rowView.findViewById(R.id.taskType);
                holder.taskRole = rowView.findViewById(R.id.taskRole);
                holder.taskLocation = rowView.findViewById(R.id.taskLocation);
                holder.taskStartLocation = rowView.findViewById(R.id.taskStartLocation);
                holder.startLocationTitle = rowView.findViewById(R.id.startLocationTitle);
                holder.taskOverdue = rowView.findViewById(R.id.taskOverdue);
                holder.taskSchedule = rowView.findViewById(R.id.taskSchedule);
                holder.backgroundLayout = rowView.findViewById(R.id.background_layout);
                holder.isAcceptedLayout = rowView.findViewById(R.id.isAcceptedLayout);
                holder.acceptButton = rowView.findViewById(R.id.acceptButton);
                holder.cancelButton = rowView.findViewById(R.id.cancelButton);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Task task = getItem(position);
            if (task != null) {
                Log.e("Organization", TasksFragment.this.organization.isSupportsAcceptingTasks()?"YES":"NO");
                // Accept and refuse buttons show only when the organization supports accepting
                // tasks and this task is not yet accepted. The listeners are set on every bind
                // because recycled rows may still carry another task's listeners.
                if (TasksFragment.this.organization.isSupportsAcceptingTasks()) {
                    if (task.isAccepted()) {
                        holder.isAcceptedLayout.setVisibility(View.GONE);
                    } else {
                        holder.isAcceptedLayout.setVisibility(View.VISIBLE);
                        holder.acceptButton.setOnClickListener(view -> acceptTask(task));
                        holder.cancelButton.setOnClickListener(view -> cancelTask(task));
                    }
                } else {
                    holder.isAcceptedLayout.setVisibility(View.GONE);
                }

                // Rows whose task has an expected arrival get full opacity and a white background;
                // other rows keep what the layout or a previous bind set.
                if (task.getExpectedArrivalDatetime() > 0) {
                    rowView.setAlpha(1.0f);
                    holder.linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                }

                // Example: server id 57 with type name Inspection shows as "57 - Inspection".
                holder.taskType.setText(String.format(Locale.getDefault(), "%d - %s",
                        task.getServerId(), task.getTypeName()));
                holder.taskRole.setText(task.getRole(context));
                holder.taskLocation.setText(getLocationInfo(task.getLocation()));
                if (task.getStartLocation() != null) {
                    holder.taskStartLocation.setVisibility(View.GONE);
                    holder.startLocationTitle.setVisibility(View.GONE);
                } else {
                    holder.taskStartLocation.setVisibility(View.GONE);
                    holder.startLocationTitle.setVisibility(View.GONE);
                }
                // The schedule text uses the first time that is present, in this order: actual
                // arrival, actual start, expected window, scheduled window. A missing end time
                // leaves the end label blank. A task without a location uses the default timezone.
                String timezone = task.getLocation() != null ? task.getLocation().getTimezone() : null;
                if (task.getArrivalDatetime() != 0) {
                    if (task.getEndDatetime() != 0) {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - %s", getResources().getString(R.string.arrival_task), Utils.getDateAndTime(requireActivity(), task.getArrivalDatetime(), timezone), getResources().getString(R.string.end), Utils.getDateAndTime(getActivity(), task.getEndDatetime(), timezone)));
                    } else {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - ", getResources().getString(R.string.arrival_task), Utils.getDateAndTime(requireActivity(), task.getArrivalDatetime(), timezone), getResources().getString(R.string.end)));
                    }
                } else if (task.getStartDatetime() != 0) {
                    if (task.getEndDatetime() != 0) {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - %s", getResources().getString(R.string.start_task), Utils.getDateAndTime(requireActivity(), task.getStartDatetime(), timezone), getResources().getString(R.string.end), Utils.getDateAndTime(getActivity(), task.getEndDatetime(), timezone)));
                    } else {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s", getResources().getString(R.string.start_task), Utils.getDateAndTime(requireActivity(), task.getStartDatetime(), timezone), getResources().getString(R.string.end)));
                    }
                } else if (task.getExpectedArrivalDatetime() != 0) {
                    holder.taskSchedule.setText(String.format("%s\n%s - %s", getResources().getString(R.string.expected_time_window), Utils.getDateAndTime(requireActivity(), task.getExpectedArrivalDatetime(), timezone), Utils.getDateAndTime(getActivity(), task.getExpectedEndDatetime(), timezone)));
                } else {
                    holder.taskSchedule.setText(String.format("%s\n%s - %s", getResources().getString(R.string.scheduled_time_window), Utils.getDateAndTime(requireActivity(), task.getScheduledStartDatetime(), timezone), Utils.getDateAndTime(getActivity(), task.getScheduledEndDatetime(), timezone)));
                }
                // An off-schedule task shows the out-of-schedule label; the label is hidden
                // otherwise because recycled rows may still show it.
                if (!task.isOnSchedule()) {
                    holder.taskOverdue.setVisibility(View.VISIBLE);
                    holder.taskOverdue.setText(R.string.out_of_schedule_task);
                } else {
                    holder.taskOverdue.setVisibility(View.GONE);
                }

                // While the fragment is visible, an unseen task is highlighted green once and
                // marked seen in storage, so later binds of that task draw it white.
                if (isVisible()) {
                    if (!task.isSeen()) {
                        holder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_green_light));
                        Task.updateIsSeen(task.getServerId(), true);
                    } else {
                        holder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

                    }
                }

                setCurrentStatus(rowView, task);
            }
            return rowView;
        }
    }

    /**
     * Handles the two broadcasts registered in initialize: filter clicks open the filter screen
     * when the user has permission and the fragment is attached, and refresh requests redraw the
     * work plan.
     */
    private class TasksReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (Objects.requireNonNull(intent.getAction())) {
                case "com.zalrafen.drivianproandroid.FILTER_CLICKED":
                    if (Permission.hasTasksPermission() && getActivity() != null) {
                        setupFilter();
                    } else if (getActivity() != null) {
                        Utils.showPermissionDialog(getActivity());
                    }
                    break;
                case "com.zalrafen.drivianproandroid.REFRESH_LIST":
                    // The list is redrawn only once the work-plan adapter exists; before that there
                    // is no list yet, and its first load builds it.
                    if (mWorkPlanAdapter != null) {
                        mWorkPlanAdapter.notifyDataSetChanged();
                        checkListPosition();
                    }
                    // NEW_FENCES is broadcast for every refresh request, whether or not the
                    // adapter exists yet.
                    Intent intentNewFences = new Intent("com.zalrafen.drivianproandroid.NEW_FENCES");
                    mContext.sendBroadcast(intentNewFences);
                    break;
            }
        }
    }
}
