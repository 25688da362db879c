/*
 * Shows a day's work plan as a vertical timeline in a RecyclerView, one card per WorkPlanTask, and
 * lets the driver accept or refuse tasks from the card. onBindViewHolder lets the holder bind the
 * task first, then picks a layout by the entry's type code: start/end, break and stop entries show
 * a pickup time window and location, while service entries look up the stored Task to show status,
 * a patient line, role, times and accept/refuse buttons. The context is taken from the parent in
 * onCreateViewHolder and used by every later method, so binding and the accept/cancel calls rely
 * on a holder having been created first. Accepting and refusing call the API, update the locally
 * stored task and work plan, and then rebind the whole list.
 */
package com.zalrafen.driviantasks.tasks.workplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.vipulasri.timelineview.TimelineView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.CancelTaskBody;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.utils.OnItemClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holders are recycled, so each configure method sets visibility, text and marker on every view it
 * uses rather than relying on the layout's defaults.
 */
public class WorkPlanAdapter extends RecyclerView.Adapter<WorkPlanViewHolder> {
    private List<WorkPlanTask> mWorkPlanList;
    /**
     * Set only in onCreateViewHolder; null until the first holder is created, and every resource
     * lookup, preference read and dialog here depends on it.
     */
    private Context mContext;
    private OnItemClickListener listener;
    private Organization organization;
    /**
     * Key of the work plan day this list belongs to, used to remove a refused task from that day's
     * stored plan.
     */
    private String day;

    /**
     * The organization is read once here, so a change of current organization is only seen by a
     * new adapter.
     */
    public WorkPlanAdapter(List<WorkPlanTask> workPlanList, String day, OnItemClickListener listener) {
        this.mWorkPlanList = workPlanList;
        this.organization = Organization.getCurrentOrganization();
        this.listener = listener;
        this.day = day;
    }

    /**
     * The timeline library derives a line type from the position and the item count so the first,
     * last or only item can draw its connector differently; onCreateViewHolder hands that type to
     * the holder.
     */
    @Override
    public int getItemViewType(int position) {
        return TimelineView.getTimeLineViewType(position, getItemCount());
    }

    @NonNull
    @Override
    public WorkPlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_workplan, parent, false);
        return new WorkPlanViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkPlanViewHolder holder, int position) {
        // The holder's own bind runs before the type-specific setup below, so the configure
        // methods can override what it sets.
        holder.bind(mWorkPlanList.get(position).getTask(), listener);

        WorkPlanTask workPlanTask = mWorkPlanList.get(position);
        String taskType = workPlanTask.getType();
        // Type "1" is a service task; "0", "3" and "4" share one layout and differ only in their
        // title, and any other code gets nothing beyond the holder's bind.
        switch (taskType) {
            case "0": {
                // first item is the start point, any other is the end point
                configurePickupBreakStopItem(holder, workPlanTask, mContext.getResources().getString(position == 0 ? R.string.start_task : R.string.end));
                break;
            }
            case "1": {
                configureServiceItem(holder, workPlanTask, position);
                break;
            }
            case "3": {
                configurePickupBreakStopItem(holder, workPlanTask, mContext.getResources().getString(R.string.workplan_break));
                break;
            }
            case "4": {
                configurePickupBreakStopItem(holder, workPlanTask, mContext.getResources().getString(R.string.workplan_stop));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return mWorkPlanList != null ? mWorkPlanList.size() : 0;
    }

    /**
     * Lays out a non-service entry: dark card, no status, patient, accept or second-driver views,
     * a marker that fills once the pickup end has passed, the pickup time or window, and the
     * pickup location.
     */
    private void configurePickupBreakStopItem(WorkPlanViewHolder holder, WorkPlanTask workPlanTask, String titleString) {
        holder.cardView.setBackgroundColor(mContext.getResources().getColor(R.color.workplan_dark_color));

        // Undoes a zero-size, hidden state a recycled holder may carry from a hidden closed
        // service row.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.patientTextView.setVisibility(View.GONE);
        holder.isAcceptedLayout.setVisibility(View.GONE);
        holder.taskOverdue.setVisibility(View.GONE);
        holder.secondDriverTextView.setVisibility(View.GONE);

        // Pickup times are epoch seconds, so the clock is divided by 1000; with now at
        // 1,700,000,100 s and an end of 1,700,000,000 the marker is filled with the success color,
        // otherwise it stays empty.
        if (System.currentTimeMillis() / 1000 > workPlanTask.getPickupEndDatetime()) {
            holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext, R.drawable.ic_marker),
                    ContextCompat.getColor(mContext, R.color.success));
        } else {
            holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(),
                    R.drawable.ic_marker_empty, null), ContextCompat.getColor(mContext, R.color.colorPrimary));
        }

        holder.idTypeTextView.setText(titleString);
        holder.roleTextView.setVisibility(View.GONE);

        // Without a task location the timezone is null and the date helper gets no zone.
        String timezone = workPlanTask.getTask().getLocation() != null ? workPlanTask.getTask().getLocation().getTimezone() : null;
        // A window is shown only when an arrival is set and differs from the end; arrival 0 or
        // arrival equal to end (e.g. both 1,000) prints just the end time.
        if (workPlanTask.getPickupArrivalDatetime() != 0 && workPlanTask.getPickupArrivalDatetime() != workPlanTask.getPickupEndDatetime()) {
            holder.taskScheduleTextView.setText(String.format("%s\n%s - %s",
                    mContext.getResources().getString(R.string.scheduled_time_window),
                    Utils.getDateAndTime(Objects.requireNonNull(mContext), workPlanTask.getPickupArrivalDatetime(),
                            timezone),
                    Utils.getDateAndTime(mContext, workPlanTask.getPickupEndDatetime(),
                            timezone)));
        } else {
            holder.taskScheduleTextView.setText(Utils.getDateAndTime(mContext, workPlanTask.getPickupEndDatetime(),
                    timezone));
        }

        holder.startLocationTitleTextView.setVisibility(View.GONE);
        holder.startLocationTextView.setVisibility(View.GONE);

        holder.endLocationTitleTextView.setText(mContext.getResources().getString(R.string.location));
        holder.endLocationTextView.setText(getLocationInfo(workPlanTask.getPickupLocation()));

    }

    /**
     * Lays out a service entry from the stored Task found by the entry's server id, not from the
     * copy held in the work plan entry.
     */
    private void configureServiceItem(WorkPlanViewHolder holder, WorkPlanTask workPlanTask, int position) {
        holder.cardView.setBackgroundColor(mContext.getResources().getColor(R.color.workplan_soft_color));

        Task task = Task.getTaskByID(workPlanTask.getTask().getServerId());

        // The "hideClosedTasks" preference defaults to true when it was never set.
        SharedPreferences globalVariables = Objects.requireNonNull(mContext).getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        boolean hideClosedTasks = globalVariables.getBoolean("hideClosedTasks", true);

        // Hiding alone would still leave space in the list, so the row is also given 0x0 layout
        // params; the else branch restores full width and wrapped height for recycled holders.
        if (hideClosedTasks && task.getCurrentStatus() == Task.CLOSED) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        User user = User.getCurrentUser(mContext);
        // The second-driver label shows only when the task's user id differs from the signed-in
        // user's server id.
        holder.secondDriverTextView.setVisibility(task.getUserId() != user.getServerId() ? View.VISIBLE : View.GONE);
        holder.secondDriverTextView.setText("Segundo Condutor");


        // The patient line is searched for in the description; rows without a description or
        // without a match hide the view.
        if (task.getDescription() != null && getPatientFromDescription(task.getDescription()) != null) {
            holder.patientTextView.setVisibility(View.VISIBLE);
            holder.patientTextView.setText(getPatientFromDescription(task.getDescription()));
        } else {
            holder.patientTextView.setVisibility(View.GONE);
        }

        // Status text is chosen in order: closed, then in progress, then off schedule, then the
        // waiting state, so a closed or running task never shows the off-schedule text.
        holder.taskOverdue.setVisibility(View.VISIBLE);
        if (task.getCurrentStatus() == Task.CLOSED) {
            holder.taskOverdue.setText("Concluída");
            holder.taskOverdue.setTextColor(mContext.getColor(R.color.success));
        } else if (task.getCurrentStatus() == Task.IN_PROGRESS) {
            holder.taskOverdue.setText("Em execução");
            holder.taskOverdue.setTextColor(mContext.getColor(R.color.inprogress));
        } else if( !task.isOnSchedule()) {
            holder.taskOverdue.setText("Aguarda chegada - " + mContext.getResources().getString(R.string.out_of_schedule_task));
            holder.taskOverdue.setTextColor(mContext.getColor(R.color.red));
        } else {
            holder.taskOverdue.setText("Aguarda chegada");
            holder.taskOverdue.setTextColor(mContext.getColor(R.color.suspended));
        }
        // Accept and refuse buttons appear only when the organization supports accepting and this
        // task is not yet accepted; an accepted task or an organization without the feature hides
        // them.
        if (organization.isSupportsAcceptingTasks()) {
            if (task.isAccepted()) {
                holder.isAcceptedLayout.setVisibility(View.GONE);
            } else {
                holder.isAcceptedLayout.setVisibility(View.VISIBLE);
                // Listeners are replaced on every bind so a recycled holder acts on the task and
                // position of its current row.
                holder.acceptButton.setOnClickListener(view -> acceptTask(task));
                holder.cancelButton.setOnClickListener(view -> cancelTask(task, position));
            }
        } else {
            holder.isAcceptedLayout.setVisibility(View.GONE);
        }

        // The marker follows the stored status: a closed task is green if completed successfully
        // and red otherwise, and any status not named here, including assigned, gets the empty
        // primary-colored marker.
        int taskStatus = task.getCurrentStatus();
        switch (taskStatus) {
            case Task.CLOSED: {
                //completed tasks
                if (task.isSuccessfullyCompleted()) {
                    holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext, R.drawable.ic_marker),
                            ContextCompat.getColor(mContext, R.color.success));
                } else {
                    holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(),
                            R.drawable.ic_marker_suspended, null), ContextCompat.getColor(mContext, R.color.failure));

                }
                break;
            }
            case Task.IN_PROGRESS: {
                //in progress task
                holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(),
                        R.drawable.ic_marker_inprogress, null), ContextCompat.getColor(mContext, R.color.inprogress));
                break;
            }
            case Task.SUSPENDED: {
                //suspended task
                holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(),
                        R.drawable.ic_marker_suspended, null), ContextCompat.getColor(mContext, R.color.suspended));
                break;
            }
            case Task.ASSIGNED: {
            }
            default: {
                holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(),
                        R.drawable.ic_marker_empty, null), ContextCompat.getColor(mContext, R.color.colorPrimary));
                break;
            }
        }

        // Title line is the server id and type name, e.g. 512 and a type name "Transport" give
        // "512 - Transport".
        holder.idTypeTextView.setText(String.format(Locale.getDefault(), "%d - %s", task.getServerId(), task.getTypeName()));
        holder.roleTextView.setVisibility(View.VISIBLE);
        holder.roleTextView.setText(task.getRole(mContext));

        // The expected times are preferred when an expected arrival is set, meaning non-zero.
        // Otherwise the scheduled start and end times are shown under the same labels. A task
        // without a location uses the default timezone.
        String timezone = task.getLocation() != null ? task.getLocation().getTimezone() : null;
        if (task.getExpectedArrivalDatetime() != 0) {
            holder.taskScheduleTextView.setText(String.format("%s\n%s\n%s\n%s",
                    mContext.getResources().getString(R.string.expected_arrival_date),
                    Utils.getDateAndTimeForView(Objects.requireNonNull(mContext), task.getExpectedArrivalDatetime(),
                            true, true, timezone),
                    mContext.getResources().getString(R.string.expected_end_date),
                    Utils.getDateAndTimeForView(mContext, task.getExpectedEndDatetime(),
                            true, true, timezone)));

        } else {
            holder.taskScheduleTextView.setText(String.format("%s\n%s\n%s\n%s",
                    mContext.getResources().getString(R.string.expected_arrival_date),
                    Utils.getDateAndTimeForView(Objects.requireNonNull(mContext), task.getScheduledStartDatetime(),
                            true, true,  timezone),
                    mContext.getResources().getString(R.string.expected_end_date),
                    Utils.getDateAndTimeForView(mContext, task.getScheduledEndDatetime(),
                            true, true, timezone)));
        }

        if (task.getStartLocation() != null) {
            holder.startLocationTitleTextView.setVisibility(View.GONE);
            holder.startLocationTextView.setVisibility(View.GONE);

        } else {
            holder.startLocationTitleTextView.setVisibility(View.GONE);
            holder.startLocationTextView.setVisibility(View.GONE);
        }

        holder.endLocationTitleTextView.setText(mContext.getResources().getString(R.string.arrival_location));
        // The end location shown for a service entry is the task's own location, described by
        // getLocationInfo.
        holder.endLocationTextView.setText(getLocationInfo(task.getLocation()));
    }

    /**
     * Since '.' stops at a line break, the match runs from the label to the end of its line, and
     * only the first occurrence is used; null means no match.
     */
    private String getPatientFromDescription(String description) {
        Matcher m = Pattern.compile("(Nome de utente: *.*)").matcher(description);
        return m.find() ? m.group(0) : null;
    }

    /**
     * Joins name and region when both are present, e.g. name "Depot" and region "North" give
     * "Depot  ›  North"; with only one it returns that one, and with neither or no location the
     * "no location" string.
     */
    private String getLocationInfo(Location location) {
        if (location != null) {
            if (location.getLocationRegion() != null && location.getName() != null) {
                return location.getName() + "  ›  " + location.getLocationRegion();
            } else if (location.getName() != null) {
                return location.getName();
            } else if (location.getLocationRegion() != null) {
                return location.getLocationRegion();
            } else {
                return mContext.getResources().getString(R.string.no_location);
            }
        } else {
            return mContext.getResources().getString(R.string.no_location);
        }
    }


    /**
     * Sends a partial update marking the task accepted while a progress dialog is shown; the
     * dialog is dismissed on success, on network failure and on a JSON error.
     */
    public void acceptTask(Task task) {

        Log.e("AcceptTask", "Accept task");

        Bundle analytics = new Bundle();
        analytics.putString("task", task.getServerId() + "");
        AnalyticsEvents.getInstance(mContext).logEvent("accept_task", null);

        MaterialDialog dialog = Utils.createProgressDialog(mContext);
        try {
            // The body is built as JSON and turned into a map by Gson, so the patch sends just
            // this one field with the value as a Boolean.
            JSONObject taskJson = new JSONObject();
            taskJson.put("is_accepted", true);

            Gson gson = new Gson();
            Map<String, Object> map = gson.fromJson(taskJson.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType());

            APIService.getInstance(mContext).patchTask(task.getServerId(), map, new Callback<Task>() {
                @Override
                public void success(Task taskObject, Response response) {
                    // The stored task is looked up again by the returned id and saved as accepted,
                    // so the next bind reads the new state and hides the buttons.
                    Task task = Task.getTaskByID(taskObject.getServerId());
                    task.setAccepted(true);
                    task.save();

                    // Rebinding every row is what removes the accept layout from this card.
                    WorkPlanAdapter.this.notifyDataSetChanged();

                    Utils.dismissProgressDialog(dialog);
                    Log.e("Accepted: ", taskObject.isAccepted() ? "YES" : "NO");
                }

                @Override
                public void failure(RetrofitError error) {
                    Utils.dismissProgressDialog(dialog);
                    Log.e("Failure", "error accept task");
                    Utils.showNetworkErrorModeDialog(mContext);
                }
            });
        } catch (JSONException e) {
            Utils.dismissProgressDialog(dialog);
            Log.e("Failure", "error accept task");
            Utils.showNetworkErrorModeDialog(mContext);
        }
    }

    /**
     * Refuses the task through the API; only on success are the day's stored plan, this adapter's
     * list and the stored task changed.
     */
    public void cancelTask(Task task, int position) {
        Log.e("cancelTask", "cancelTask");
        Bundle analytics = new Bundle();
        analytics.putString("task", task.getServerId() + "");
        AnalyticsEvents.getInstance(mContext).logEvent("refuse_task", null);

        MaterialDialog dialog = Utils.createProgressDialog(mContext);
        APIService.getInstanceNulls(mContext).cancelTask(task.getServerId(), new CancelTaskBody(null), new Callback<Task>() {
            @Override
            public void success(Task cancelledTask, Response response) {
                // Removal uses the position captured when the row was bound, and the list change
                // is followed by a full rebind so positions and timeline types are recomputed.
                WorkPlanDay.removeTaskFromWorkPlan(day, cancelledTask.getServerId());
                mWorkPlanList.remove(position);

                Task task = Task.getTaskByID(cancelledTask.getServerId());
                // The stored task is deleted after it is taken out of the plan and list.
                task.delete();
                Utils.dismissProgressDialog(dialog);

                WorkPlanAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(mContext);
            }
        });
    }
}
