/*
 * Stores tasks received from the server in a local SQLite table through Sugar ORM, and answers the
 * app's list queries against that table. Incoming tasks go through saveTask, which replaces any
 * stored copy unless an offline status change or update for it is still pending. It also stores
 * the related locations, form items and team rows, and starts evidence downloads whose images are
 * written to external storage by an AsyncTask. The query methods share one notion of "today": the
 * current UTC day in epoch seconds, from midnight to 86399 seconds later. Most of them first call
 * updateAllTasksOnSchedule so the on_schedule column is current before they filter on it. Static
 * update methods load a row by server id, change a few fields and save it back, while
 * clearOldTasksInfo prunes old rows and their dependents.
 */
package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIInterface;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Task extends SugarRecord implements Serializable {

    /**
     * Retention window in days. clearOldTasksInfo turns it into 7 * 86400 = 604800 seconds before
     * today's UTC midnight, and passes the same number to the work plan cleanup.
     */
    private final static int CLEAN_OLDER_TASKS_DAYS = 7;

    /**
     * Status codes stored in current_status. Queries rely on CLOSED being 0: "current_status > 0"
     * selects every task that is not closed, and "current_status > UNASSIGNED" selects assigned,
     * in-progress and suspended ones.
     */
    public static final int CLOSED = 0, UNASSIGNED = 1, ASSIGNED = 2, IN_PROGRESS = 3, SUSPENDED = 4;
    /**
     * Values of role. getRole turns them into labels, and deliveries point to their pickup through
     * linkedPickupId.
     */
    public static final int TASK_ROLE_CLASSIC = 0, TASK_ROLE_PICKUP = 1, TASK_ROLE_DELIVERY = 2;

    /**
     * JSON keys of the task fields, in order; getFields joins them into one comma-separated
     * string.
     */
    private final static List<String> FIELDS = new ArrayList<>();
    static {
        FIELDS.add("id");
        FIELDS.add("has_photos_evidences");
        FIELDS.add("has_signature_evidences");
        FIELDS.add("has_barcode_evidences");
        FIELDS.add("has_qrcode_evidences");
        FIELDS.add("has_tag_evidences");
        FIELDS.add("left_photos_evidences");
        FIELDS.add("left_signature_evidences");
        FIELDS.add("left_barcode_evidences");
        FIELDS.add("left_qrcode_evidences");
        FIELDS.add("left_tag_evidences");
        FIELDS.add("classification");
        FIELDS.add("current_status");
        FIELDS.add("current_status_description");
        FIELDS.add("description");
        FIELDS.add("resource_uri");
        FIELDS.add("object_id");
        FIELDS.add("is_successfully_completed");
        FIELDS.add("on_schedule");
        FIELDS.add("is_seen");
        FIELDS.add("is_accepted");
        FIELDS.add("evidences");
        FIELDS.add("start_date");
        FIELDS.add("end_date");
        FIELDS.add("scheduled_start_datetime");
        FIELDS.add("scheduled_end_datetime");
        FIELDS.add("location");
        FIELDS.add("arrival_datetime");
        FIELDS.add("expected_arrival_datetime");
        FIELDS.add("expected_end_datetime");
        FIELDS.add("type");
        FIELDS.add("user");
        FIELDS.add("role");
        FIELDS.add("form");
        FIELDS.add("task_set_id");
        FIELDS.add("task_set_index");
        FIELDS.add("service_time");
        FIELDS.add("start_location");
        FIELDS.add("linked_pickup");
        FIELDS.add("required_atomic_task");
        FIELDS.add("cargo_identifier");
        FIELDS.add("group");
        FIELDS.add("assigned_vehicle");
        FIELDS.add("assigned_vehicle_trailer");
        FIELDS.add("tolls_authorized_to_driver");
        FIELDS.add("users");
    }

    /**
     * Server id, read from the JSON key "id" and kept apart from the local row id that SugarRecord
     * manages; getTaskByID looks tasks up by this value.
     */
    @Expose
    @SerializedName("id")
    private int serverId;

    /**
     * Server id of the assigned user, copied from user in saveTask. Every per-user query filters
     * on its user_id column.
     */
    @Expose
    private int userId;

    /**
     * Number of photo evidences the task requires. The has* fields hold required counts per
     * evidence type, and hasAllEvidences compares them with the stored Evidence rows.
     */
    @Expose
    private int hasPhotosEvidences;

    @Expose
    private int hasSignatureEvidences;

    @Expose
    private int hasBarcodeEvidences;

    @Expose
    @SerializedName("has_qrcode_evidences")
    private int hasQRCodeEvidences;

    @Expose
    private int hasTagEvidences;

    @Expose
    private int hasCmrEvidences;

    /**
     * Photo evidences still to be captured. The left* counters stop at zero in the decrement
     * methods and rise again in updateDeletedEvidence.
     */
    @Expose
    private int leftPhotosEvidences;

    @Expose
    private int leftSignatureEvidences;

    @Expose
    private int leftBarcodeEvidences;

    @Expose
    @SerializedName("left_qrcode_evidences")
    private int leftQRCodeEvidences;

    @Expose
    private int leftTagEvidences;

    @Expose
    private int leftCmrEvidences;

    /**
     * A value of 1 marks an urgent task (isUrgent), and several list queries sort on this column
     * descending.
     */
    @Expose
    private int classification;

    /**
     * Timestamps here and below are epoch seconds, as the * 1000 and / 1000 conversions elsewhere
     * show; 0 is treated as unset.
     */
    @Expose
    private long arrivalDatetime;

    /**
     * Estimated arrival. updateTaskEstimates shifts it together with expectedEndDatetime, and
     * getTodayRemainingTasks lists tasks with 0 here after those that have an estimate.
     */
    @Expose
    private long expectedArrivalDatetime;

    @Expose
    private long expectedEndDatetime;

    @Expose
    @Ignore
    private Integer formId;

    /**
     * One of CLOSED to SUSPENDED.
     */
    @Expose
    private int currentStatus;

    @Expose
    private String currentStatusDescription;

    @Expose
    private String description;

    @Expose
    private String resourceUri;

    @Expose
    private String objectId;

    @Expose
    @SerializedName("is_successfully_completed")
    private boolean successfullyCompleted;

    @Expose
    private boolean onSchedule;

    @Expose
    private boolean isSeen;

    @Expose
    private boolean isAccepted;

    /**
     * Resource URIs of the evidences the server holds for this task. It is not stored;
     * syncTaskEvidences and createTaskEvidences only compare it with local Evidence rows.
     */
    @Expose
    @Ignore
    private List<String> evidences;

    /**
     * The JSON key is start_date, but Sugar stores the field in a start_datetime column. Likewise
     * endDatetime arrives as end_date and is queried as end_datetime.
     */
    @Expose
    @SerializedName("start_date")
    private long startDatetime;

    @Expose
    @SerializedName("end_date")
    private long endDatetime;

    @Expose
    private long scheduledStartDatetime;

    @Expose
    private long scheduledEndDatetime;

    /**
     * Task set and position within it, used as secondary sort keys in getTodayRemainingTasks and
     * in the "today" merges of getTasks.
     */
    @Expose
    private int taskSetId;

    @Expose
    private int taskSetIndex;

    /**
     * Saved as its own record by saveTask before the task, and deleted along with it by saveTask
     * and clearOldTasksInfo.
     */
    @Expose
    private Location location;

    @Expose
    private TaskType type;

    /**
     * Copy of type's name kept in its own column, so getTasks can search it with LIKE and getRole
     * can fall back to it.
     */
    @Expose
    private String typeName;

    @Expose
    private int role;

    /**
     * Whole user object from the JSON. saveTask reads its server id and throws
     * NullPointerException if it is absent; the same holds for type.
     */
    @Expose
    private User user;

    @Expose
    private Location startLocation;

    /**
     * Read from the JSON key "group"; saveTask copies its name into groupName.
     */
    @Expose
    @SerializedName("group")
    private TaskGroup taskGroup;

    @Expose
    private String groupName;

    /**
     * Copy of location's name, searched by getTasks.
     */
    @Expose
    private String locationName;

    /**
     * Form whose items saveTask stores as Item rows tagged with this task's resource URI.
     */
    @Expose
    private Form form;

    @Expose
    private boolean tollsAuthorizedToDriver;

    @Expose
    private long serviceTime;

    /**
     * Not stored; saveTask keeps only its server id, in linkedPickupId.
     */
    @Expose
    @Ignore
    private LinkedPickup linkedPickup;

    /**
     * Server id of the pickup this delivery belongs to. getLinkedDeliveries filters on it and
     * getRole shows it.
     */
    @Expose
    private int linkedPickupId;

    /**
     * Matched by getTaskByRequiredAtomicTask when it looks for an open pickup.
     */
    @Expose
    private int requiredAtomicTask;

    /**
     * Not stored; saveTask keeps only its licence plate in the column below. The trailer follows
     * the same rule.
     */
    @Expose
    @Ignore
    private Vehicle assignedVehicle;

    @Expose
    private String assignedVehicleLicensePlate;

    @Expose
    @Ignore
    private Vehicle assignedVehicleTrailer;

    @Expose
    private String assignedVehicleTrailerLicensePlate;

    @Expose
    private String cargoIdentifier;

    /**
     * The task's team, stored apart as TaskUser rows by saveTask.
     */
    @Expose
    @Ignore
    private List<TaskUser> users;

    public String getCargoIdentifier() {
        return cargoIdentifier;
    }

    public void setCargoIdentifier(String cargoIdentifier) {
        this.cargoIdentifier = cargoIdentifier;
    }

    /**
     * Deletes tasks scheduled to start at or before seven days ahead of today's UTC midnight, with
     * their locations, form, evidences and form items, unless isTodayOverviewTask keeps them. Old
     * work plan days are cleared first with the same window.
     */
    public static void clearOldTasksInfo() throws ParseException {

        Log.e("Clear", "Clear");

        WorkPlanDay.clearOldWorkPlanInfo(CLEAN_OLDER_TASKS_DAYS);

        // Formatting now as yyyy-MM-dd in UTC and parsing it back truncates the time to that day's
        // UTC midnight. Every date-range method below uses the same idiom.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String currentDay = simpleDateFormat.format(new Date());
        Date d = simpleDateFormat.parse(currentDay);
        d.getTime();

        // Example: with midnight at M seconds, minTimestamp is M − 604800, so a task scheduled
        // exactly seven days before midnight is still selected.
        long minTimestamp = (d.getTime() / 1000) - (CLEAN_OLDER_TASKS_DAYS * 24 * 60 * 60);

        List<Task> tasks = findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime <= " + minTimestamp);

        for (Task task: tasks) {
            // Open tasks from earlier days and tasks that ended today or later survive, so the
            // overview lists stay complete.
            if (!isTodayOverviewTask(task)) {
                if (task.location != null) {
                    task.location.delete();
                }
                if (task.startLocation != null) {
                    task.startLocation.delete();
                }
                if (task.form != null) {
                    task.form.delete();
                }
                // Evidences and items point to the task through its resource URI, so each set is
                // found by that URI and deleted one by one before the task row.
                Iterator<Evidence> taskEvidences = Evidence.getEvidenceByTask(task.getResourceUri());
                while (taskEvidences.hasNext()) {
                    taskEvidences.next().delete();
                }
                Iterator<Item> taskItems = Item.getItemsByTask(task.getResourceUri());
                while (taskItems.hasNext()) {
                    taskItems.next().delete();
                }
                task.delete();
            }
        }
    }

    /**
     * Joins FIELDS with commas and drops the trailing one, giving
     * "id,has_photos_evidences,...,users". An empty list would give "".
     */
    public static String getFields() {
        StringBuilder fields = new StringBuilder();
        for (String field: FIELDS) {
            fields.append(field).append(",");
        }
        if (fields.length() > 0) {
            fields = new StringBuilder(fields.substring(0, fields.length() - 1));
        }
        return fields.toString();
    }

    /**
     * Loads the row by server id, sets the field and saves it. Throws NullPointerException if no
     * row has that id; the next update methods follow the same pattern.
     */
    public static void updateTaskStatus(int taskServerId, int taskStatus) {
        Task t = getTaskByID(taskServerId);
        Objects.requireNonNull(t).setCurrentStatus(taskStatus);
        t.save();
    }

    public static void updateIsSeen(int taskServerId, boolean taskIsSeen) {
        Task t = getTaskByID(taskServerId);
        Objects.requireNonNull(t).setSeen(taskIsSeen);
        t.save();
    }

    /**
     * Closes a task locally. Metrics are updated from the on-schedule flag before anything
     * changes; then status, completion flag, end time and description are set. A task that never
     * started gets its start set to the end timestamp, so its duration is zero.
     */
    public static void updateTaskStatusCompleted(int taskServerId, int taskStatus, boolean taskIsCompleted, long timestamp, String statusDescription, boolean firstClose) {

        Task t = getTaskByID(taskServerId);
        Metrics.updateUserMetricsOnCloseTasks(Objects.requireNonNull(t).isOnSchedule());
        Objects.requireNonNull(t).setCurrentStatus(taskStatus);
        t.setSuccessfullyCompleted(taskIsCompleted);
        t.setEndDatetime(timestamp);
        if (t.getStartDatetime() == 0) {
            t.setStartDatetime(timestamp);
        }
        t.setCurrentStatusDescription(statusDescription);
        t.save();
    }

    public static void updateTaskArrivalDatetime(int taskServerId, long arrivalDatetime) {
        Task t = getTaskByID(taskServerId);
        Objects.requireNonNull(t).setArrivalDatetime(arrivalDatetime);
        t.save();
    }

    /**
     * Propagates a new end estimate. dif = new estimate − stored end, and dif is added to the
     * expected arrival and end of every open task in today's work plan that has an arrival
     * estimate, this task included if it is listed. Example: stored end 36000 and new estimate
     * 36600 give dif 600, so each such task moves ten minutes later.
     */
    public static void updateTaskEstimates(int taskServerId, long taskEstimatedEndDatetime) {

        Task t = getTaskByID(taskServerId);

        if (t != null) {

            // Without a stored end there is nothing to measure the shift against.
            if (t.getExpectedEndDatetime() == 0) {
                return;
            }

            Date now = new Date();
            Date incomingTaskDate = new Date(t.getExpectedEndDatetime() * 1000);

            // Only estimates for today are propagated. Both dates go through Utils.getYYYY_MM_DD,
            // so they compare in the same format.
            if (Utils.getYYYY_MM_DD(incomingTaskDate).equals(Utils.getYYYY_MM_DD(now))) {

                long dif = taskEstimatedEndDatetime - t.getExpectedEndDatetime();

                WorkPlanDay workPlanDay = WorkPlanDay.getWorkPlanDay(Utils.getYYYY_MM_DD(new Date(t.getExpectedEndDatetime() * 1000)));

                // The Gson instance reads only @Expose fields, matching how tasks are annotated.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                if (workPlanDay != null) {
                    // The work plan is kept as a JSON array of WorkPlanTask. Each entry's task is
                    // reloaded from the table by server id, so the stored row is updated rather
                    // than the snapshot inside the JSON.
                    List<WorkPlanTask> workPlanTasks = gson.fromJson(workPlanDay.getWorkPlan(), new TypeToken<List<WorkPlanTask>>() {
                    }.getType());

                    for (WorkPlanTask workPlanTask : workPlanTasks) {
                        if (workPlanTask.getTask() != null) {
                            Task workPlanRealTask = getTaskByID(workPlanTask.getTask().getServerId());
                            if (workPlanRealTask != null) {
                                if (workPlanRealTask.getCurrentStatus() != CLOSED) {
                                    // Tasks without an arrival estimate stay at 0, so they remain
                                    // in the no-estimate group of getTodayRemainingTasks.
                                    if (workPlanRealTask.expectedArrivalDatetime != 0) {
                                        workPlanRealTask.expectedArrivalDatetime = workPlanRealTask.expectedArrivalDatetime + dif;
                                        workPlanRealTask.expectedEndDatetime = workPlanRealTask.expectedEndDatetime + dif;
                                        workPlanRealTask.save();
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Suspends the first task found IN_PROGRESS and does nothing if there is none. The local row
     * is saved before the network call, so the local status changes even when the post fails.
     */
    public static void suspendCurrentTaskInProgress(final Context context, Coordinates coordinates) {

        Task t = Task.getCurrentTaskInProgress();
        if (t != null) {
            // The description is empty and the coordinates are passed through as given.
            final TaskStatus taskStatus = new TaskStatus(t.getResourceUri(), "", Task.SUSPENDED, coordinates);
            t.setCurrentStatus(Task.SUSPENDED);
            t.save();

            APIService.getInstance(context).postTaskStatus(taskStatus, new Callback<TaskStatus>() {
                @Override
                public void success(TaskStatus taskStatus, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the status is kept as a TaskStatusRequest row for a later upload.
                    TaskStatusRequest taskStatusRequest = new TaskStatusRequest(taskStatus);
                    taskStatusRequest.save();
                }
            });
        }
    }

    /**
     * Saves each task from the iterator through saveTask and returns the stored results in the
     * same order. Without a current user nothing is read or saved, and the list is empty. The
     * organization is looked up once and used to match pending status requests.
     */
    public static List<Task> saveTasks(Iterator<Task> tasks, AppCompatActivity activity) {

        List<Task> finalTasks = new ArrayList<>();

        if (User.getCurrentUser(activity) != null) {

            String organization = User.getCurrentUser(activity).getOrganization();

            while (tasks.hasNext()) {
                Task newTask = tasks.next();
                finalTasks.add(saveTask(newTask, activity, organization));
            }
        }

        return finalTasks;
    }

    /**
     * Upserts a server task by resource URI and returns the row that stays stored. If a status
     * change or update for the task is still pending locally, the existing row is returned
     * untouched. Otherwise the old row and its dependents are deleted, and the incoming task is
     * saved with its new dependents.
     */
    public static Task saveTask(Task incomingTask, Context context, String organization) {

        Task existingTask = getTaskByResourceUri(incomingTask.getResourceUri());

        if (existingTask != null) {

            // A status change for this task is still waiting to be sent. Uploading is started and
            // the local copy is returned, so server data does not overwrite the pending change.
            TaskStatusRequest taskStatusRequest = Select.from(TaskStatusRequest.class)
                    .where(Condition.prop("organization").eq(organization))
                    .and(Condition.prop("task").eq(incomingTask.getResourceUri())).first();
            if (taskStatusRequest != null) {
                ConnectionChangeReceiver.uploadOfflineInfo(context);
                return existingTask;
            }
            
            // Same rule for a pending UpdateTaskRequest, matched by server id; in this case no
            // upload is triggered.
            UpdateTaskRequest updateTaskRequest = Select.from(UpdateTaskRequest.class)
                    .where(Condition.prop("task_id").eq(existingTask.getServerId())).first();
            if (updateTaskRequest != null) {
                return existingTask;
            }
            
            // Dependents of the old row are deleted because the incoming task brings its own
            // location, start location and form, which are saved again below.
            if ( existingTask.location!= null){
                existingTask.location.delete();
            }

            if ( existingTask.startLocation!= null){
                existingTask.startLocation.delete();
            }

            if (existingTask.form != null){
                existingTask.form.delete();
            }

            List<Item> items = Select.from(Item.class)
                    .where(Condition.prop("task_resource_uri").eq(existingTask.getResourceUri())).list();
            for (Item item : items) {
                item.delete();
            }

            // The local seen flag overrides the one in the server JSON.
            incomingTask.setSeen(existingTask.isSeen);

            existingTask.delete();
        }

        // Runs before the task is saved; it needs only the resource URI and the evidences list,
        // both already present on the incoming object.
        createTaskEvidences(incomingTask, context);

        if (incomingTask.location != null) {
            incomingTask.location.save();
            incomingTask.setLocationName(incomingTask.location.getName());
        }

        if (incomingTask.startLocation != null) {
            incomingTask.startLocation.save();
        }

        // These copies feed the user_id filters and the type_name search used by the queries.
        incomingTask.setUserId(incomingTask.user.getServerId());
        incomingTask.setTypeName(incomingTask.type.getName());

        // Items get the task's resource URI before the form itself is saved.
        if (incomingTask.form != null) {
            createTaskForm(incomingTask);
            incomingTask.form.save();
        }

        // Objects that Sugar does not store (@Ignore) are reduced to the scalar copies kept in
        // columns.
        if (incomingTask.getLinkedPickup() != null) {
            incomingTask.setLinkedPickupId(incomingTask.getLinkedPickup().getServerId());
        }

        if (incomingTask.getAssignedVehicle() != null) {
            incomingTask.setAssignedVehicleLicensePlate(incomingTask.getAssignedVehicle().getLicencePlate());
        }

        if (incomingTask.getAssignedVehicleTrailer() != null) {
            incomingTask.setAssignedVehicleTrailerLicensePlate(incomingTask.getAssignedVehicleTrailer().getLicencePlate());
        }

        if (incomingTask.getGroup() != null) {
            incomingTask.setGroupName(incomingTask.getGroup().getName());
        }

        // The team that comes with the task replaces the stored one.
        if (incomingTask.users != null) {
            // Team rows are matched by resource URI. An empty list clears the team, while a null
            // list leaves the stored team untouched.
            TaskUser.deleteAll(TaskUser.class, "task_resource_uri = ?", incomingTask.getResourceUri());
            for (TaskUser taskUser : incomingTask.users) {
                taskUser.setTaskResourceUri(incomingTask.getResourceUri());
                taskUser.save();
            }
        }

        // Saved last, so the row already holds every copied id and name.
        incomingTask.save();

        return incomingTask;
    }

    /**
     * Brings local evidences in line with the server list. Then, only if no evidence of the task
     * is waiting for upload, it requests each listed evidence that is missing locally, and
     * requests photos and signatures again when their image file was never stored. The requests
     * are asynchronous, so the evidences appear after this returns.
     */
    private static void createTaskEvidences(Task task, Context context){

        syncTaskEvidences(task);

        Iterator<String> activeEvidences = task.getEvidences().iterator();
        String taskResourceUri = task.resourceUri;

        // Offline evidences are those without a resource URI; while any exist, no downloads start.
        if (task.getTaskOfflineEvidences().size() == 0){

            while (activeEvidences.hasNext()) {

                String evidenceUri = activeEvidences.next();
                Evidence evidenceDB = Evidence.getEvidenceByResourceURI(evidenceUri);

                if (evidenceDB == null){
                    getEvidence(context, evidenceUri, taskResourceUri);
                }
                else {
                    // Image and signature evidences need their file downloaded locally
                    if ((evidenceDB.getType().equals("0") ||
                            evidenceDB.getType().equals("1"))) {

                        // An empty or null path means the image was never stored. Requesting the
                        // record again also restarts the image download.
                        if (evidenceDB.getLocalPath() == null ||
                                evidenceDB.getLocalPath().length() == 0) {

                            getEvidence(context, evidenceUri, taskResourceUri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches one evidence record using the path part of its URL. On success the record is tied to
     * the task and saved, and photos and signatures get their image downloaded in the background.
     * Failures are dropped: the evidence stays absent locally, so the next saveTask for this task
     * requests it again.
     */
    private static void getEvidence(Context context, String evidencePath, final String taskResourceUri){

        String path = Utils.getPathFromURL(evidencePath);

        APIInterface api = APIService.getInstance(context);
        api.getEvidence(path, new Callback<Evidence>() {

            @Override
            public void success(Evidence evidence, Response response) {
                evidence.setTask(taskResourceUri);
                evidence.save();
                if (evidence.getType().equals("0") ||
                        evidence.getType().equals("1")) {

                    RetreiveEvidence retreiveEvidence = new RetreiveEvidence();
                    retreiveEvidence.execute(evidence);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

    }

    /**
     * Downloads a photo or signature image in the background. It decodes the stream from the
     * evidence's authorization URL, stores it as a JPEG named after the evidence's server id, and
     * records the path. The evidence is saved even when decoding gives null, with its path
     * unchanged; an IOException skips the save and returns null.
     */
    static class RetreiveEvidence extends AsyncTask<Evidence, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Evidence... evidence) {

            Bitmap b;

            try {

                Evidence e = evidence[0];

                b = BitmapFactory.decodeStream(new URL(e.getUrlAuthorization()).openConnection().getInputStream());

                if (b != null) {
                    // storeImage returns "" when writing fails, and createTaskEvidences treats an
                    // empty path as not downloaded.
                    e.setLocalPath(Task.storeImage(b, "" + e.getServerId()));
                }
                e.save();

                return b;
            } catch (IOException ioe) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {

        }
    }

    /**
     * Tags each form item with the task's resource URI and saves it. saveTask and
     * clearOldTasksInfo later find the items by that URI to delete them.
     */
    private static void createTaskForm(Task task){

        Iterator<Item> items = task.getForm().getItems().iterator();
        String taskResourceUri = task.resourceUri;

        while (items.hasNext()) {
            Item item = items.next();
            item.setTaskResourceUri(taskResourceUri);
            item.save();
        }
    }

    /**
     * Deletes local evidences no longer listed by the server. An empty remote list removes every
     * uploaded local evidence of the task. Otherwise pruning only runs when there are more local
     * than remote evidences. Evidences without a resource URI, not yet uploaded, are kept.
     */
    private static void syncTaskEvidences(Task incomingTask){

        List<Evidence> localTaskEvidences = incomingTask.getTaskEvidences();
        List<String> remoteTaskEvidences = incomingTask.getEvidences();

        if (remoteTaskEvidences.size() == 0){
            for (Evidence evidence: localTaskEvidences) {
                if (evidence.getResourceUri() != null) {
                    evidence.delete();
                }
            }
        }
        else {
            // In effect this means more local than remote evidences. Example: with 3 local and 2
            // remote, the local ones whose URI is absent from the remote list are deleted. With 2
            // and 2 but different URIs, nothing is deleted.
            if (localTaskEvidences.size() != remoteTaskEvidences.size() &&
                    localTaskEvidences.size() > remoteTaskEvidences.size()) {
                for (Evidence evidence : localTaskEvidences) {
                    if (evidence.getResourceUri() != null && !remoteTaskEvidences.contains(evidence.getResourceUri())) {
                        evidence.delete();
                    }
                }
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 under the external storage directory in
     * drivianpro/images, using the name exactly as given with no extension. It returns the full
     * path, or "" on IOException.
     */
    private static String storeImage(Bitmap image, String name) {

        String finalPath = Environment.getExternalStorageDirectory() + "/drivianpro/images/";

        File pictureFile = new File(finalPath);

        // Creates the folder when it is missing; if it cannot be created, opening the file throws
        // and "" is returned.
        pictureFile.mkdirs();

        try {
            finalPath = pictureFile.toString();
            FileOutputStream fOut;
            File file = new File(finalPath, name);
            String filePath = finalPath + "/" + name;
            fOut = new FileOutputStream(file);

            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return filePath;
        }
        catch (IOException e) {
            return "";
        }
    }

    /**
     * Raises the count of missing evidences of one type. tot is the number of stored evidences of
     * that type minus one. If the left counter is positive it goes up by one; otherwise it becomes
     * has − tot, when that is positive. Example: 3 photos required, 3 stored, left 0 gives tot =
     * 2, so left becomes 1. Throws NullPointerException for an unknown task id.
     */
    public static void updateDeletedEvidence(int taskId, String type) {

        int typeToSubtract = -1;

        Task t = getTaskByID(taskId);
        int tot = Select.from(Evidence.class).
                where(Condition.prop("type").eq(type)).
                and(Condition.prop("task").eq(Objects.requireNonNull(t).getResourceUri()))
                .list().size() - 1;

        // Maps the type codes "0" to "5" to counter pairs: photo, signature, barcode, QR code, tag
        // and CMR. Any other code leaves typeToSubtract at -1, so no counter changes, but the task
        // is still saved.
        switch (type) {
            case "0":
                typeToSubtract = 0;
                break;
            case "1":
                typeToSubtract = 1;
                break;
            case "2":
                typeToSubtract = 2;
                break;
            case "3":
                typeToSubtract = 3;
                break;
            case "4":
                typeToSubtract = 4;
                break;
            case "5":
                typeToSubtract = 5;
                break;
        }
        switch (typeToSubtract) {
            case 0:
                if (t.getLeftPhotosEvidences() > 0) {
                    t.setLeftPhotosEvidences(t.getLeftPhotosEvidences() + 1);
                } else {
                    if (t.getHasPhotosEvidences() - tot > 0) {
                        t.setLeftPhotosEvidences(t.getHasPhotosEvidences() - tot);
                    }
                }
                break;
            case 1:
                if (t.getLeftSignatureEvidences() > 0) {
                    t.setLeftSignatureEvidences(t.getLeftSignatureEvidences() + 1);
                } else {
                    if (t.getHasSignatureEvidences() - tot > 0) {
                        t.setLeftSignatureEvidences(t.getHasSignatureEvidences() - tot);
                    }
                }
                break;
            case 2:
                if (t.getLeftBarcodeEvidences() > 0) {
                    t.setLeftBarcodeEvidences(t.getLeftBarcodeEvidences() + 1);
                } else {
                    if (t.getHasBarcodeEvidences() - tot > 0) {
                        t.setLeftBarcodeEvidences(t.getHasBarcodeEvidences() - tot);
                    }
                }
                break;
            case 3:
                if (t.getLeftQRCodeEvidences() > 0) {
                    t.setLeftQRCodeEvidences(t.getLeftQRCodeEvidences() + 1);
                } else {
                    if (t.getHasQRCodeEvidences() - tot > 0) {
                        t.setLeftQRCodeEvidences(t.getHasQRCodeEvidences() - tot);
                    }
                }
                break;
            case 4:
                if (t.getLeftTagEvidences() > 0) {
                    t.setLeftTagEvidences(t.getLeftTagEvidences() + 1);
                } else {
                    if (t.getHasTagEvidences() - tot > 0) {
                        t.setLeftTagEvidences(t.getHasTagEvidences() - tot);
                    }
                }
                break;
            case 5:
                if (t.getLeftCmrEvidences() > 0) {
                    t.setLeftCmrEvidences(t.getLeftCmrEvidences() + 1);
                } else {
                    if (t.getHasCmrEvidences() - tot > 0) {
                        t.setLeftCmrEvidences(t.getHasCmrEvidences() - tot);
                    }
                }
                break;
        }

        t.save();
    }

    /**
     * Returns the current user's tasks that are not closed and are off schedule, sorted by
     * scheduled end, then urgency. With includePreviousTasks it takes everything scheduled up to
     * the end of today's UTC day; otherwise it takes only tasks scheduled after today's midnight,
     * future days included. Returns an empty list if the date parse fails.
     */
    public static List<Task> getTodayOffScheduleTasks(Context context) {

        updateAllTasksOnSchedule(context);

        List<Task> tasks = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String currentDay = simpleDateFormat.format(new Date());
        Date d;

        try {
            d = simpleDateFormat.parse(currentDay);

            d.getTime();

            long currentDayStartTimestamp = (d.getTime() / 1000);
            // Example: midnight M gives a day that ends at M + 86399, its last second.
            long currentDayEndTimestamp = currentDayStartTimestamp + (24 * 60 * 60) - 1;

            if (Organization.getCurrentOrganization().isIncludePreviousTasks()) {
                tasks = findWithQuery(Task.class, "Select * from Task where scheduled_start_datetime <= " + currentDayEndTimestamp +
                        " AND current_status > 0 AND on_schedule = 0 AND user_id = " + User.getCurrentUser(context).getServerId() + " ORDER BY scheduled_end_datetime ASC , classification DESC");
            }
            else {
                tasks = findWithQuery(Task.class, "Select * from Task where scheduled_start_datetime > " + currentDayStartTimestamp +
                        " AND current_status > 0 AND on_schedule = 0 AND user_id = " + User.getCurrentUser(context).getServerId() + " ORDER BY scheduled_end_datetime ASC , classification DESC");
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return tasks;
    }

    /**
     * Returns the current user's tasks that are not closed, built from three queries appended in
     * order. First come tasks scheduled between yesterday's and the end of today's UTC day that
     * have an arrival estimate, sorted by that estimate. Then, when the organization includes
     * previous tasks, older tasks that are not closed. Last come tasks in the same window without
     * an estimate. Returns null if the date parse fails.
     */
    public static List<Task> getTodayRemainingTasks(Context context) {

        updateAllTasksOnSchedule(context);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date d;
        List<Task> tasks = null;

        try {
            d = simpleDateFormat.parse(simpleDateFormat.format(new Date()));

            d.getTime();

            // Example: with today's midnight at M, the window runs from M − 86400 to M + 86399,
            // covering yesterday and today.
            long minTimestamp = (d.getTime() / 1000) - (24 * 60 * 60);
            long maxTimestamp = minTimestamp + (48 * 60 * 60) - 1;

            tasks = findWithQuery(Task.class, "Select * from Task where scheduled_start_datetime >= " + minTimestamp + " AND scheduled_start_datetime <= " + maxTimestamp +
                    " AND current_status > 0 AND user_id = " + User.getCurrentUser(context).getServerId() + " AND expected_arrival_datetime > 0 " + "ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_end_datetime ASC");

            if (Organization.getCurrentOrganization().isIncludePreviousTasks()) {
                tasks.addAll(findWithQuery(Task.class, "Select * from Task where scheduled_start_datetime < " + minTimestamp + " AND current_status > 0 AND user_id = " + User.getCurrentUser(context).getServerId() +
                        " ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_start_datetime ASC , classification DESC"));
            }

            tasks.addAll(findWithQuery(Task.class, "Select * from Task where scheduled_start_datetime >= " + minTimestamp + " AND scheduled_start_datetime <= " + maxTimestamp +
                    " AND current_status > 0 AND user_id = " + User.getCurrentUser(context).getServerId() + " AND expected_arrival_datetime = 0 " + "ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_end_datetime ASC"));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return tasks;
    }

    /**
     * Deliveries linked to the given pickup server id, whatever their status.
     */
    public static List<Task> getLinkedDeliveries(int taskServerId) {

        return Select.from(Task.class).
                where(Condition.prop("linked_pickup_id").eq(taskServerId)).
                where(Condition.prop("role").eq(TASK_ROLE_DELIVERY))
                .list();
    }

    /**
     * Returns the current user's tasks whose end time is at or after today's UTC midnight, in
     * order of ending, so tasks with end 0 are excluded. Returns null if the date parse fails.
     */
    public static List<Task> getTodayCompletedTasks(Context context) {

        updateAllTasksOnSchedule(context);

        List<Task> tasks = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String currentDay = simpleDateFormat.format(new Date());
        Date d;

        try {
            d = simpleDateFormat.parse(currentDay);

            d.getTime();

            long minTimestamp = (d.getTime() / 1000);

            tasks = findWithQuery(Task.class, "Select * from Task where end_datetime >= " + minTimestamp +
                    " AND user_id = " + User.getCurrentUser(context).getServerId() + " ORDER BY end_datetime ASC");

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return tasks;
    }

    /**
     * Main filtered list query. It first prunes old rows and refreshes the on-schedule flags, then
     * builds a WHERE clause for userId from the queryMap keys: search, classification,
     * current_status, on_schedule, today or only_today (else min_scheduled_start_datetime), and
     * ordering. Filter values go in as ? arguments and sort columns as quoted identifiers.
     * queryMap must hold "search" and "ordering".
     */
    public static List<Task> getTasks(Map<String, String> queryMap, long userId, Context context) {

        try {
            clearOldTasksInfo();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        updateAllTasksOnSchedule(context);

        // The clause starts non-empty, so every later condition is joined with AND.
        String query = "WHERE user_id = " + userId + " ";
        List<String> queryArgs = new ArrayList<>();

        // Each of the five LIKE columns gets its own copy of the pattern. Setting today to "False"
        // keeps the search within today's UTC day and skips the "True" merges below.
        if (queryMap.get("search").length() > 0) {
            String searchPattern = "%" + queryMap.get("search") + "%";
            query += "AND (";
            query += " description like ?";
            query += " OR location_name like ?";
            query += " OR type_name like ?";
            query += " OR server_id like ?";
            query += " OR object_id like ?";
            query += ")";
            for (int i = 0; i < 5; i++) {
                queryArgs.add(searchPattern);
            }
            queryMap.put("today", "False");
        }

        if (queryMap.get("classification") != null && queryMap.get("classification").length() > 0) {
            // Example: "1, 2" becomes "classification IN(?,?)" with the arguments "1" and "2".
            query = buildQuery(query, "classification", inPlaceholders(queryMap.get("classification"), queryArgs));
        }

        if (queryMap.get("current_status") != null && queryMap.get("current_status").length() > 0) {
            query = buildQuery(query, "current_status", inPlaceholders(queryMap.get("current_status"), queryArgs));
        }

        // Only the key's presence counts: any value, even "False", restricts the result to
        // off-schedule tasks.
        if (queryMap.get("on_schedule") != null) {
            query = buildQuery(query, "on_schedule", "0");
        }

        if (queryMap.get("today") != null || queryMap.get("only_today") != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String currentDay = simpleDateFormat.format(new Date());
            Date d;
            try {
                d = simpleDateFormat.parse(currentDay);

                d.getTime();

                long minTimestamp = d.getTime() / 1000; // 00h.
                long maxTimestamp = minTimestamp + (24 * 60 * 60) - 1; // 23:59h

                query += query.length() > 0 ? " AND" : " WHERE";
                query += " scheduled_start_datetime >= " + minTimestamp + " AND scheduled_start_datetime <= " + maxTimestamp;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            // Without either today key, the yyyy-MM-dd value in min_scheduled_start_datetime
            // selects one whole UTC day, from its midnight to 86399 seconds later.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date d;
            try {
                d = simpleDateFormat.parse(queryMap.get("min_scheduled_start_datetime"));

                d.getTime();

                long minTimestamp = d.getTime() / 1000; // 00h.
                long maxTimestamp = minTimestamp + (24 * 60 * 60) - 1; // 23:59h

                query += query.length() > 0 ? " AND" : " WHERE";
                query += " scheduled_start_datetime >= " + minTimestamp + " AND scheduled_start_datetime <= " + maxTimestamp;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // ordering must hold at least two comma-separated fields, and a leading "-" means
        // descending. Example: "-classification,scheduled_end_datetime" gives ORDER BY
        // "classification" DESC , "scheduled_end_datetime" ASC.
        String[] orderingInfo = queryMap.get("ordering").split(",");

        String orderBy = orderingInfo[0].contains("-") ? " ORDER BY " + quoteIdentifier(orderingInfo[0].substring(1)) + " DESC" : " ORDER BY " + quoteIdentifier(orderingInfo[0]) + " ASC";
        orderBy += orderingInfo[1].contains("-") ? " , " + quoteIdentifier(orderingInfo[1].substring(1)) + " DESC" : " , " + quoteIdentifier(orderingInfo[1]) + " ASC";

        // Search and filter values travel as arguments; userId and the timestamps are numbers
        // joined into the text.
        List<Task> tasks = findWithQuery(Task.class, "Select * from Task "+ query + orderBy, queryArgs.toArray(new String[0]));

        if (queryMap.get("today") != null) {
            if (queryMap.get("today").equals("True")) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date d;
                try {
                    d = simpleDateFormat.parse(simpleDateFormat.format(new Date()));

                    d.getTime();

                    long minTimestamp = d.getTime() / 1000; // 00h.
                    long maxTimestamp = minTimestamp + (24 * 60 * 60) - 1; // 23:59h

                    List<Task> earlierTasks = null;
                    // Without a status filter, the earlier tasks come from Sugar's query builder,
                    // which reuses the main sort with its ORDER BY keyword removed.
                    if (queryMap.get("current_status") == null) {

                        earlierTasks = Select.from(Task.class).
                                where(Condition.prop("user_id").eq(User.getCurrentUser(context).getServerId())).
                                and(Condition.prop("scheduled_start_datetime").lt(minTimestamp)).
                                and(Condition.prop("current_status").notEq(Task.CLOSED)).
                                whereOr(Condition.prop("end_datetime").gt(minTimestamp)).
                                and(Condition.prop("end_datetime").lt(maxTimestamp)).
                                and(Condition.prop("scheduled_start_datetime").lt(minTimestamp)).
                                and(Condition.prop("user_id").eq(User.getCurrentUser(context).getServerId())).
                                orderBy(orderBy.replace("ORDER BY", "")).
                                list();
                    } else {
                        // The status filter is a comma-separated list, as in the main query.
                        List<String> args = new ArrayList<>();
                        // Arguments follow the placeholders in order. Example with statuses "2,3":
                        // userId, midnight, "2", "3", midnight, end of day, midnight, userId.
                        args.add(String.valueOf(User.getCurrentUser(context).getServerId()));
                        args.add(String.valueOf(minTimestamp));
                        String statuses = inPlaceholders(queryMap.get("current_status"), args);
                        args.addAll(Arrays.asList(String.valueOf(minTimestamp), String.valueOf(maxTimestamp), String.valueOf(minTimestamp), args.get(0)));
                        // SQL evaluates AND before OR, so a row matches either the first three
                        // conditions or the last four.
                        earlierTasks = findWithQuery(Task.class, "Select * from Task where user_id = ? AND scheduled_start_datetime < ? AND current_status IN(" + statuses +
                                ") OR end_datetime > ? AND end_datetime < ? AND scheduled_start_datetime < ? AND user_id = ?" + orderBy, args.toArray(new String[0]));
                    }
                    // Earlier tasks go before today's results.
                    tasks.addAll(0, earlierTasks);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }

        if ("True".equals(queryMap.get("today"))) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date d = null;
            try {
                d = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Objects.requireNonNull(d).getTime();

            // When "today" is "True", open tasks scheduled before today are appended. They can
            // appear twice if the earlier merge already added them.
            tasks.addAll(findWithQuery(Task.class, "Select * from Task where scheduled_start_datetime < " + (d.getTime() / 1000) +
                    " AND current_status > 0 AND user_id = " + User.getCurrentUser(context).getServerId() + " ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_start_datetime ASC , classification DESC"));

        }

        return tasks;
    }

    /**
     * Adds one trimmed argument per comma-separated value and returns the same number of
     * placeholders, so "2, 3" gives "?,?". An empty piece still gets a placeholder with an empty
     * argument.
     */
    private static String inPlaceholders(String values, List<String> args) {
        StringBuilder placeholders = new StringBuilder();
        for (String value : values.split(",")) {
            if (placeholders.length() > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            args.add(value.trim());
        }
        return placeholders.toString();
    }

    /**
     * Wraps a column name in double quotes and doubles any quote inside, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }

    /**
     * Adds AND when the query already has text, otherwise WHERE. classification and current_status
     * take an IN list of placeholders, and other fields take a literal value.
     */
    private static String buildQuery(String query, String field, String param){

        query += query.length() > 0 ? " AND" : " WHERE";
        if (field.equals("classification") || field.equals("current_status")) {
            query += " " + field + " IN(" + param + ")";
        }
        else {
            query += " "+field+"= "+param;
        }
        return query;
    }

    /**
     * First row with this server id, or null.
     */
    public static Task getTaskByID(int taskServerId){

        Task result = null;

        List<Task> tasks = Select.from(Task.class).where(Condition.prop("server_id").eq(taskServerId)).list();

        if (tasks.size() > 0) {
            result = tasks.get(0);
        }

        return result;
    }

    /**
     * Marks assigned, in-progress and suspended tasks as off schedule once now passes their
     * scheduled end plus the tolerance from preferences, given in minutes. Example: a tolerance of
     * 15 gives 900 seconds, so a task ending at T turns off schedule once now exceeds T + 900.
     * This method only clears the flag.
     */
    private static void updateAllTasksOnSchedule(Context context){

        long today = System.currentTimeMillis() / 1000;
        SharedPreferences preferences = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        long timeTolerance =  (preferences.getLong("timeWindowTolerance", 0)) * 60;
        List<Task> tasks = findWithQuery(Task.class, "Select * from Task where current_status > " + UNASSIGNED + " AND on_schedule = 1");

        for (Task task : tasks){

            if (task.getScheduledEndDatetime() + timeTolerance < today){
                task.setOnSchedule(false);
                task.save();
            }
        }
    }


    /**
     * Decides which old tasks clearOldTasksInfo keeps. A task is kept if it ended at or after
     * today's UTC midnight. A task that ended earlier, or never ended (end 0), is kept if it is
     * scheduled no later than the end of today and is not closed. Example: an assigned task with
     * end 0 scheduled last week is kept, while a closed one that ended last week is deleted.
     */
    private static boolean isTodayOverviewTask(Task task) throws ParseException {

        boolean result = false;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date d;
        d = simpleDateFormat.parse(simpleDateFormat.format(new Date()));

        d.getTime();

        long minTimestamp = d.getTime() / 1000;
        long maxTimestamp = minTimestamp + (24 * 60 * 60) - 1;

        if (task.endDatetime < minTimestamp) {
            if (task.scheduledStartDatetime <= maxTimestamp && task.currentStatus > CLOSED ) {
                result = true;
            }
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Delivery linked to the pickup that is not closed, or null.
     */
    private static Task getTaskByLinkedPickup(int pickupTaskServerId){

        return Select.from(Task.class).
                where(Condition.prop("linked_pickup_id").eq(pickupTaskServerId)).
                where(Condition.prop("role").eq(TASK_ROLE_DELIVERY)).
                where(Condition.prop("current_status").notEq(CLOSED)).
                first();
    }

    /**
     * Pickup that is not closed and whose requiredAtomicTask equals the id, or null.
     */
    private static Task getTaskByRequiredAtomicTask(int firstAtomicTaskId){

        return Select.from(Task.class).
                where(Condition.prop("required_atomic_task").eq(firstAtomicTaskId)).
                where(Condition.prop("role").eq(TASK_ROLE_PICKUP)).
                where(Condition.prop("current_status").notEq(CLOSED)).
                first();
    }

    /**
     * First task with this resource URI, or null. saveTask uses it to find the copy to replace.
     */
    public static Task getTaskByResourceUri(String resourceUri){

        return Select.from(Task.class).
                where(Condition.prop("resource_uri").eq(resourceUri)).
                first();
    }


    /**
     * First IN_PROGRESS task, or null. When several are in progress, row order decides which one
     * is returned.
     */
    public static Task getCurrentTaskInProgress(){

        Task result = null;

        List<Task> tasks = Select.from(Task.class).
                where(Condition.prop("current_status").eq(Task.IN_PROGRESS)).
                list();

        if (tasks.size() > 0){
            result = tasks.get(0);
        }

        return result;
    }

    /**
     * Evidences of this task not yet uploaded, recognized by a null resource URI.
     */
    private List<Evidence> getTaskOfflineEvidences(){

        return Select.from(Evidence.class).
                where(Condition.prop("task").eq(this.resourceUri)).
                and(Condition.prop("resource_uri").isNull()).
                list();
    }

    /**
     * All local evidences of this task, linked by resource URI, whether uploaded or not.
     */
    public List<Evidence> getTaskEvidences(){

        return Select.from(Evidence.class).
                where(Condition.prop("task").eq(this.resourceUri)).
                list();
    }

    /**
     * This getter and the next ones filter by type code: 0 photo, 1 signature, 2 barcode, 3 QR
     * code, 4 tag.
     */
    public List<Evidence> getTaskPhotoEvidences(){

        return Select.from(Evidence.class).
                where(Condition.prop("task").eq(this.resourceUri)).
                and(Condition.prop("type").eq("0")).
                list();
    }

    public List<Evidence> getTaskSignatureEvidences(){

        return Select.from(Evidence.class).
                where(Condition.prop("task").eq(this.resourceUri)).
                and(Condition.prop("type").eq("1")).
                list();
    }

    public List<Evidence> getTaskBarcodeEvidences(){

        return Select.from(Evidence.class).
                where(Condition.prop("task").eq(this.resourceUri)).
                and(Condition.prop("type").eq("2")).
                list();
    }

    public List<Evidence> getTaskQRCodeEvidences(){

        return Select.from(Evidence.class).
                where(Condition.prop("task").eq(this.resourceUri)).
                and(Condition.prop("type").eq("3")).
                list();
    }

    public List<Evidence> getTaskTagEvidences(){

        return Select.from(Evidence.class).
                where(Condition.prop("task").eq(this.resourceUri)).
                and(Condition.prop("type").eq("4")).
                list();
    }

    public void setStartDatetime(long startDatetime) {
        this.startDatetime = startDatetime;
    }

    /**
     * True when each of the types 0 to 4 has at least as many stored evidences as required. The
     * counts include evidences not yet uploaded.
     */
    public boolean hasAllEvidences(){

        boolean result = false;

        if (getTaskPhotoEvidences().size() >= this.hasPhotosEvidences &&
                getTaskSignatureEvidences().size() >= this.hasSignatureEvidences &&
                getTaskBarcodeEvidences().size() >= this.hasBarcodeEvidences &&
                getTaskQRCodeEvidences().size() >= this.hasQRCodeEvidences &&
                getTaskTagEvidences().size() >= this.hasTagEvidences) {
            result = true;
        }

        return result;
    }

    /**
     * Lowers the counter in memory only, never below zero, so the caller must save the task. The
     * other decrement methods work the same way.
     */
    public void decrementLeftPhotosEvidences(){
        if (this.leftPhotosEvidences <= 0){
            return;
        }
        else {
            this.leftPhotosEvidences--;
        }
    }

    public void decrementLeftSignatureEvidences(){
        if (this.leftSignatureEvidences <= 0){
            return;
        }
        else {
            this.leftSignatureEvidences--;
        }
    }

    public void decrementLeftBarcodeEvidences(){
        if (this.leftBarcodeEvidences <= 0){
            return;
        }
        else {
            this.leftBarcodeEvidences--;
        }
    }

    public void decrementLeftQRCodeEvidences(){
        if (this.leftQRCodeEvidences <= 0){
            return;
        }
        else {
            this.leftQRCodeEvidences--;
        }
    }

    public void decrementLeftTagEvidences(){
        if (this.leftTagEvidences <= 0){
            return;
        }
        else {
            this.leftTagEvidences--;
        }
    }

    public int getHasPhotosEvidences() {
        return hasPhotosEvidences;
    }

    public void setHasPhotosEvidences(int hasPhotosEvidences) {
        this.hasPhotosEvidences = hasPhotosEvidences;
    }

    public long getArrivalDatetime() {
        return arrivalDatetime;
    }

    public void setArrivalDatetime(long arrivalDatetime) {
        this.arrivalDatetime = arrivalDatetime;
    }

    public long getExpectedArrivalDatetime() {
        return expectedArrivalDatetime;
    }

    public long getExpectedEndDatetime() {
        return expectedEndDatetime;
    }

    public String getObjectId() {
        return objectId;
    }

    private void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getCurrentStatusDescription() {
        return currentStatusDescription;
    }

    public void setCurrentStatusDescription(String currentStatusDescription) {
        this.currentStatusDescription = currentStatusDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOnSchedule() {
        return onSchedule;
    }

    public void setOnSchedule(boolean onSchedule) {
        this.onSchedule = onSchedule;
    }

    /**
     * Localized label for the on-schedule flag.
     */
    public String getOnScheduleString(Context context) {
        return onSchedule ?
                context.getResources().getString(R.string.on_schedule_task) : context.getResources().getString(R.string.out_of_schedule_task);
    }

    public TaskType getType() {
        return type;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    /**
     * Returns the urgent label for classification 1, otherwise an empty string.
     */
    public String getClassificationString(Context context) {
        return classification == 1 ? context.getResources().getString(R.string.urgent_task) : "";
    }

    public int getClassification() {
        return classification;
    }

    public void setClassification(int classification) {
        this.classification = classification;
    }

    public boolean isUrgent() {
        return classification == 1;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    private List<String> getEvidences() {
        return evidences;
    }

    public long getScheduledStartDatetime() {
        return scheduledStartDatetime;
    }

    public void setScheduledStartDatetime(long scheduledStartDatetime) {
        this.scheduledStartDatetime = scheduledStartDatetime;
    }

    public long getScheduledEndDatetime() {
        return scheduledEndDatetime;
    }

    public void setScheduledEndDatetime(long scheduledEndDatetime) {
        this.scheduledEndDatetime = scheduledEndDatetime;
    }

    public int getServerId() {
        return serverId;
    }

    public int getTaskSetId() {
        return taskSetId;
    }

    public void setTaskSetId(int taskSetId) {
        this.taskSetId = taskSetId;
    }

    public int getTaskSetIndex() {
        return taskSetIndex;
    }

    public void setTaskSetIndex(int taskSetIndex) {
        this.taskSetIndex = taskSetIndex;
    }

    public boolean isSuccessfullyCompleted() {
        return successfullyCompleted;
    }

    public void setSuccessfullyCompleted(boolean successfullyCompleted) {
        this.successfullyCompleted = successfullyCompleted;
    }

    public int getHasSignatureEvidences() {
        return hasSignatureEvidences;
    }

    public void setHasSignatureEvidences(int hasSignatureEvidences) {
        this.hasSignatureEvidences = hasSignatureEvidences;
    }

    public int getHasBarcodeEvidences() {
        return hasBarcodeEvidences;
    }

    public void setHasBarcodeEvidences(int hasBarcodeEvidences) {
        this.hasBarcodeEvidences = hasBarcodeEvidences;
    }

    public int getHasQRCodeEvidences() {
        return hasQRCodeEvidences;
    }

    public void setHasQRCodeEvidences(int hasQRCodeEvidences) {
        this.hasQRCodeEvidences = hasQRCodeEvidences;
    }

    public int getHasCmrEvidences() {
        return hasCmrEvidences;
    }

    public void setHasCmrEvidences(int hasCmrEvidences) {
        this.hasCmrEvidences = hasCmrEvidences;
    }

    public int getLeftCmrEvidences() {
        return leftCmrEvidences;
    }

    public void setLeftCmrEvidences(int leftCmrEvidences) {
        this.leftCmrEvidences = leftCmrEvidences;
    }

    public int getHasTagEvidences() {
        return hasTagEvidences;
    }

    public void setHasTagEvidences(int hasTagEvidences) {
        this.hasTagEvidences = hasTagEvidences;
    }

    public int getLeftPhotosEvidences() {
        return leftPhotosEvidences;
    }

    public void setLeftPhotosEvidences(int leftPhotosEvidences) {
        this.leftPhotosEvidences = leftPhotosEvidences;
    }

    public int getLeftSignatureEvidences() {
        return leftSignatureEvidences;
    }

    public void setLeftSignatureEvidences(int leftSignatureEvidences) {
        this.leftSignatureEvidences = leftSignatureEvidences;
    }

    public Integer getFormId() {
        return formId;
    }

    public void setFormId(Integer formId) {
        this.formId = formId;
    }

    public int getLeftBarcodeEvidences() {
        return leftBarcodeEvidences;
    }

    public void setLeftBarcodeEvidences(int leftBarcodeEvidences) {
        this.leftBarcodeEvidences = leftBarcodeEvidences;
    }

    public int getLeftQRCodeEvidences() {
        return leftQRCodeEvidences;
    }

    public void setLeftQRCodeEvidences(int leftQRCodeEvidences) {
        this.leftQRCodeEvidences = leftQRCodeEvidences;
    }

    public int getLeftTagEvidences() {
        return leftTagEvidences;
    }

    public void setLeftTagEvidences(int leftTagEvidences) {
        this.leftTagEvidences = leftTagEvidences;
    }

    public boolean isPickup() {
        return role == TASK_ROLE_PICKUP;
    }

    public boolean isDelivery() {
        return role == TASK_ROLE_DELIVERY;
    }

    /**
     * Returns a localized role label. Delivery labels add the pickup's server id through the
     * delivery_of format string, and unknown roles fall back to typeName.
     */
    public String getRole(Context context) {
        String finalRole = "";
        switch (role) {
            case TASK_ROLE_CLASSIC:
                finalRole = context.getResources().getString(R.string.TASK_ROLE_CLASSIC);
                break;
            case TASK_ROLE_PICKUP:
                finalRole = context.getResources().getString(R.string.TASK_ROLE_PICKUP);
                break;
            case TASK_ROLE_DELIVERY:
                finalRole = String.format(Locale.getDefault(),"%s %s", context.getResources().getString(R.string.TASK_ROLE_DELIVERY), context.getResources().getString(R.string.delivery_of, linkedPickupId));
                break;
            default:
                finalRole = getTypeName();
        }
        return finalRole;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public void setAccepted(boolean accepted) {
        isAccepted = accepted;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public long getStartDatetime() {
        return startDatetime;
    }

    public long getEndDatetime() {
        return endDatetime;
    }

    /**
     * Private; updateTaskStatusCompleted is the only place that sets it.
     */
    private void setEndDatetime(long endDatetime) {
        this.endDatetime = endDatetime;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Set only by saveTask, from the user object's server id.
     */
    private void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public TaskGroup getGroup() {
        return taskGroup;
    }

    public void setGroup(TaskGroup group) {
        this.taskGroup = group;
    }

    public boolean isTollsAuthorizedToDriver() {
        return tollsAuthorizedToDriver;
    }

    public void setTollsAuthorizedToDriver(boolean tollsAuthorizedToDriver) {
        this.tollsAuthorizedToDriver = tollsAuthorizedToDriver;
    }

    public long getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(long serviceTime) {
        this.serviceTime = serviceTime;
    }

    public LinkedPickup getLinkedPickup() {
        return linkedPickup;
    }

    public void setLinkedPickup(LinkedPickup linkedPickup) {
        this.linkedPickup = linkedPickup;
    }

    public int getLinkedPickupId() {
        return linkedPickupId;
    }

    public void setLinkedPickupId(int linkedPickupId) {
        this.linkedPickupId = linkedPickupId;
    }

    public int getRequiredAtomicTask() {
        return requiredAtomicTask;
    }

    public void setRequiredAtomicTask(int requiredAtomicTask) {
        this.requiredAtomicTask = requiredAtomicTask;
    }

    public Vehicle getAssignedVehicle() {
        return assignedVehicle;
    }

    public void setAssignedVehicle(Vehicle assignedVehicle) {
        this.assignedVehicle = assignedVehicle;
    }

    public Vehicle getAssignedVehicleTrailer() {
        return assignedVehicleTrailer;
    }

    public void setAssignedVehicleTrailer(Vehicle assignedVehicleTrailer) {
        this.assignedVehicleTrailer = assignedVehicleTrailer;
    }

    public String getAssignedVehicleLicensePlate() {
        return assignedVehicleLicensePlate;
    }

    public void setAssignedVehicleLicensePlate(String assignedVehicleLicensePlate) {
        this.assignedVehicleLicensePlate = assignedVehicleLicensePlate;
    }

    public String getAssignedVehicleTrailerLicensePlate() {
        return assignedVehicleTrailerLicensePlate;
    }

    public void setAssignedVehicleTrailerLicensePlate(String assignedVehicleTrailerLicensePlate) {
        this.assignedVehicleTrailerLicensePlate = assignedVehicleTrailerLicensePlate;
    }
}
