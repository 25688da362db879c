/*
 * Collects the fields of a new task on one screen and sends it to the server. Most fields are
 * picked in another activity started for a result under its own request code; action and duration
 * are picked in dialogs, and the time window in a date-time picker fragment. onActivityResult
 * stores each returned value in a field and calls the matching set* method to redraw that section.
 * The skills and capacities lists are fetched once, on first use, and kept with parallel selection
 * arrays. Saving validates the type and time window, optionally posts the type's form first, then
 * posts the task, and once the server returns the created task posts its skills, capacities,
 * materials and attachments against it before closing.
 */
package com.zalrafen.driviantasks.tasks;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.AttachmentsActivity;
import com.zalrafen.driviantasks.activities.CapacitiesActivity;
import com.zalrafen.driviantasks.activities.EvidencesActivity;
import com.zalrafen.driviantasks.activities.GroupsActivity;
import com.zalrafen.driviantasks.activities.LocationsList;
import com.zalrafen.driviantasks.activities.SkillsActivity;
import com.zalrafen.driviantasks.activities.TaskTypesActivity;
import com.zalrafen.driviantasks.activities.UsersList;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.forms.PostFormBody;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.task.CapacitiesListResponse;
import com.zalrafen.driviantasks.api.task.Capacity;
import com.zalrafen.driviantasks.api.task.PostCapacityBody;
import com.zalrafen.driviantasks.api.task.PostSkillBody;
import com.zalrafen.driviantasks.api.task.Skill;
import com.zalrafen.driviantasks.api.task.SkillsListResponse;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskGroup;
import com.zalrafen.driviantasks.api.task.TaskType;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.events.AnalyticsEvents;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The fields hold the task being drafted; nothing reaches the server until saveTaskAction passes
 * validation, and each picker result overwrites the matching field.
 */
public class AddTaskActivity extends AppCompatActivity {
    private Context context;

    @BindView(R.id.toolbar) Toolbar toolbar;

    @BindView(R.id.taskType) TextView taskType;
    @BindView(R.id.taskUser) TextView taskUser;
    @BindView(R.id.taskGroup) TextView taskGroup;
    private TaskType selectedTaskType;
    private User selectedUser;
    private TaskGroup selectedGroup;

    @BindView(R.id.taskAction) TextView taskAction;
    /**
     * Position chosen in the action dialog, 0 until the user picks one; setAction matches it
     * against the Task role constants.
     */
    private int action;

    @BindView(R.id.expectedArrivalDate) TextView expectedArrivalDate;
    @BindView(R.id.expectedArrivalHour) TextView expectedArrivalHour;
    /**
     * The window's bounds; endDate is cleared whenever a new start is picked, so saveTaskAction
     * asks for an end again after each start change.
     */
    private Date startDate, endDate;

    @BindView(R.id.expectedConclusionDate) TextView expectedConclusionDate;
    @BindView(R.id.expectedConclusionHour) TextView expectedConclusionHour;

    @BindView(R.id.taskDuration) TextView taskDuration;
    /** The duration in seconds, the unit of the task's service_time and the type's default. */
    private long durationSeconds;

    @BindView(R.id.taskDescription) TextView taskDescription;
    private String taskDescriptionStr;

    @BindView(R.id.taskSkills) TextView taskSkills;
    @BindView(R.id.skillsLinearLayout) LinearLayout skillsLinearLayout;
    private ArrayList<Skill> skills;
    /**
     * Parallel to skills: checkedSkills[i] says whether skills.get(i) is chosen, and it is created
     * with the same length when the list is fetched.
     */
    private boolean[] checkedSkills;

    @BindView(R.id.hasTagEvidences) TextView hasTagEvidences;
    @BindView(R.id.hasPhotoEvidences) TextView hasPhotoEvidences;
    @BindView(R.id.hasSignatureEvidences) TextView hasSignatureEvidences;
    @BindView(R.id.hasBarcodeEvidences) TextView hasBarcodeEvidences;
    @BindView(R.id.hasQRCodeEvidences) TextView hasQRCodeEvidences;
    /**
     * Five evidence counts in a fixed order: 0 photo, 1 signature, 2 barcode, 3 QR code, 4 tag,
     * the same order used by setEvidences and postTask.
     */
    private int[] evidencesNumber;

    @BindView(R.id.checkBoxLayout) LinearLayout checkBoxLayout;
    @BindView(R.id.checkBox) CheckBox checkBox;

    @BindView(R.id.taskLocation) TextView taskLocation;
    @BindView(R.id.locationLinearLayout) LinearLayout locationLinearLayout;
    @BindView(R.id.taskLocationName) TextView taskLocationName;
    @BindView(R.id.taskLocationRegion) TextView taskLocationRegion;
    @BindView(R.id.taskLocationRoad) TextView taskLocationRoad;
    @BindView(R.id.taskLocationCountry) TextView taskLocationCountry;
    @BindView(R.id.portNumber) TextView portNumber;
    @BindView(R.id.postalCode) TextView postalCode;
    private Location selectedLocation;

    @BindView(R.id.taskCapacities) TextView taskCapacities;
    @BindView(R.id.capacitiesLinearLayout) LinearLayout capacitiesLinearLayout;
    private ArrayList<Capacity> capacities;
    /**
     * Parallel to capacities: capacitiesVolumes[i] is the volume for capacities.get(i), and only
     * entries above 0 are shown or posted.
     */
    private int[] capacitiesVolumes;


    @BindView(R.id.taskMaterials) TextView taskMaterials;
    @BindView(R.id.materialsLinearLayout) LinearLayout materialsLinearLayout;
    private ArrayList<Material> materials;

    @BindView(R.id.taskAttachments) TextView taskAttachments;
    @BindView(R.id.attachmentsLinearLayout) LinearLayout attachmentsLinearLayout;
    /**
     * Kept in step with attachments: the file at index i is uploaded with the metadata of the
     * attachment at the same index.
     */
    private ArrayList<String> attachmentsPaths;
    private ArrayList<Attachment> attachments;

    /**
     * Each picker is started with one of these codes so onActivityResult can tell which result
     * came back.
     */
    private final int REQUEST_TASK_TYPE_CODE = 0;
    private final int REQUEST_TASK_USER_CODE = 1;
    private final int REQUEST_TASK_GROUP_CODE = 2;
    private final int REQUEST_TASK_SKILLS_CODE = 3;
    private final int REQUEST_TASK_CAPACITIES_CODE = 4;
    private final int REQUEST_TASK_LOCATION_CODE = 5;
    private final int REQUEST_EDIT_DESCRIPTION_CODE = 6;
    private final int REQUEST_TASK_EVIDENCES_CODE = 7;
    private final int REQUEST_TASK_MATERIAL_CODE = 8;
    private final int REQUEST_TASK_ATTACHMENTS_CODE = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);
        // Binding has to run before initialize, which reads the bound views.
        ButterKnife.bind(this);

        context = this;

        materials = new ArrayList<>();
        attachmentsPaths = new ArrayList<>();
        attachments = new ArrayList<>();

        // All five counts start at 0, so a task saved without visiting the evidences screen asks
        // for no evidence.
        evidencesNumber = new int[5];
        // The task is assigned to the signed-in user until another user is picked.
        selectedUser = User.getCurrentUser(context);

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes views inflated for this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize(){
        toolbar.setTitle(R.string.action_add_task);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        // Only the save item triggers work, yet the listener returns true for every item, marking
        // each click as handled.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                saveTaskAction();
            }
            return true;
        });
        if (selectedUser != null) taskUser.setText(selectedUser.getName());
        // The form checkbox stays hidden until a type with a form template is chosen in
        // onActivityResult.
        checkBoxLayout.setVisibility(View.GONE);
        // Draws the initial state: an empty action for an unmatched role, a zero duration, five
        // zero counts and the "no location" hint.
        setAction();
        setDuration();
        setEvidences();
        setLocation();
    }

    /**
     * Uploads each attachment file with its metadata, one request per file; results are only
     * logged, so a failed upload shows nothing to the user.
     */
    private void postAttachment(final Task mTask){
        for (int i = 0; i < attachmentsPaths.size(); i++) {

            File file = new File(attachmentsPaths.get(i));
            TypedFile typedFile = new TypedFile(Utils.getMimeType(file.getPath()), file);
            // attachments.get(i) must exist for every path index, so the two lists have to be the
            // same length.
            Attachment attachment = attachments.get(i);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("name", attachment.getName());
            data.put("task", mTask.getServerId());
            // Milliseconds divided by 1000 give whole seconds, e.g. 90500 ms becomes 90.
            data.put("date", System.currentTimeMillis() / 1000L);
            data.put("original_name", attachment.getName());
            data.put("description", "");
            data.put("user", User.getCurrentUser(context).getServerId());

            APIService.getInstance(context).postAttachment(data, typedFile, new Callback<Attachment>() {
                @Override
                public void success(Attachment object, Response response) {
                    Log.e("Success", "attachment");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Failure", "attachment");
                }
            });
        }
    }

    /**
     * Shows the label for the current action; a value that matches none of the three role
     * constants clears the text.
     */
    public void setAction(){
        switch(action){
            case Task.TASK_ROLE_CLASSIC:
                taskAction.setText(context.getResources().getString(R.string.TASK_ROLE_CLASSIC));
                break;
            case Task.TASK_ROLE_PICKUP:
                taskAction.setText(context.getResources().getString(R.string.TASK_ROLE_PICKUP));
                break;
            case Task.TASK_ROLE_DELIVERY:
                taskAction.setText(context.getResources().getString(R.string.TASK_ROLE_DELIVERY));
                break;
            default:
                taskAction.setText("");
        }
    }

    private void setDuration(){
        taskDuration.setText(Utils.getTimeFromSeconds(durationSeconds));
    }

    /**
     * Rebuilds the skills section from scratch, one row per checked skill; the "no skills" hint is
     * shown first and hidden as soon as one checked skill is found, so it stays visible when none
     * are checked.
     */
    private void setSkills(){
        taskSkills.setVisibility(View.VISIBLE);
        // Removing the old rows first keeps rows from a previous selection from piling up.
        skillsLinearLayout.removeAllViews();
        for(int i = 0;i < skills.size();i++) {
            if (!checkedSkills[i]) continue;
            taskSkills.setVisibility(View.GONE);
            Skill skill = skills.get(i);

            RelativeLayout rl = new RelativeLayout(context);
            rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView type = createATextView(RelativeLayout.ALIGN_LEFT, skill.getName());
            rl.addView(type);

            skillsLinearLayout.addView(rl);
        }
    }

    /**
     * Writes each count as a plain number in the device locale; the array indices follow the order
     * documented on evidencesNumber.
     */
    private void setEvidences(){
        hasPhotoEvidences.setText(String.format(Locale.getDefault(), "%d", evidencesNumber[0]));
        hasSignatureEvidences.setText(String.format(Locale.getDefault(), "%d", evidencesNumber[1]));
        hasBarcodeEvidences.setText(String.format(Locale.getDefault(), "%d", evidencesNumber[2]));
        hasQRCodeEvidences.setText(String.format(Locale.getDefault(), "%d", evidencesNumber[3]));
        hasTagEvidences.setText(String.format(Locale.getDefault(), "%d", evidencesNumber[4]));
    }

    /**
     * With a location the hint is hidden and the details block filled; without one the hint is
     * shown and the block hidden.
     */
    private void setLocation(){
        if(selectedLocation != null) {
            taskLocation.setVisibility(View.GONE);
            locationLinearLayout.setVisibility(View.VISIBLE);
            taskLocationName.setText(selectedLocation.getName());
            taskLocationRegion.setText(selectedLocation.getLocationRegion());
            taskLocationRoad.setText(selectedLocation.getLocationRoad());
            taskLocationCountry.setText(selectedLocation.getLocationCountry());
            Utils.setFieldIfExists(context, portNumber, selectedLocation.getPortNumber());
            // The port number row is hidden when Utils.setFieldIfExists leaves the app's
            // R.string.empty text in it, so absent values don't leave a placeholder row.
            if(portNumber.getText().equals(getString(R.string.empty)))
                portNumber.setVisibility(View.GONE);
            else portNumber.setVisibility(View.VISIBLE);
            Utils.setFieldIfExists(context, postalCode, selectedLocation.getPostalCode());
            if(postalCode.getText().equals(getString(R.string.empty)))
                postalCode.setVisibility(View.GONE);
            else postalCode.setVisibility(View.VISIBLE);
        }
        else {
            taskLocation.setVisibility(View.VISIBLE);
            locationLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the capacities section with one row per capacity whose volume is above 0, name on
     * the left and volume on the right; the hint stays visible when every volume is 0 or below.
     */
    private void setCapacities(){
        taskCapacities.setVisibility(View.VISIBLE);
        capacitiesLinearLayout.removeAllViews();
        for(int i = 0;i < capacities.size();i++) {
            if (capacitiesVolumes[i] <= 0) continue;
            taskCapacities.setVisibility(View.GONE);
            Capacity capacity = capacities.get(i);

            RelativeLayout rl = new RelativeLayout(context);
            rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView type = createATextView(RelativeLayout.ALIGN_LEFT, capacity.getName());
            rl.addView(type);
            TextView volume = createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, "" + capacitiesVolumes[i]);
            rl.addView(volume);

            capacitiesLinearLayout.addView(rl);
        }
    }

    /**
     * Shows one summary row with the number of attached files instead of a row per file; with no
     * attachments only the hint is shown.
     */
    private void setAttachments(){

        attachmentsLinearLayout.removeAllViews();
        if(attachments.size() > 0){
            taskAttachments.setVisibility(View.GONE);
            RelativeLayout rl = new RelativeLayout(context);
            rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView type = createATextView(RelativeLayout.ALIGN_LEFT, getResources().getString(R.string.files));
            rl.addView(type);

            TextView volume = createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, "" + attachments.size());
            rl.addView(volume);
            attachmentsLinearLayout.addView(rl);
        }
        else taskAttachments.setVisibility(View.VISIBLE);
    }

    /**
     * One row per material with its estimated amount; any material at all hides the hint.
     */
    private void setMaterials(){
        taskMaterials.setVisibility(View.VISIBLE);
        materialsLinearLayout.removeAllViews();
        for(int i = 0;i < materials.size();i++) {
            taskMaterials.setVisibility(View.GONE);
            Material material = materials.get(i);

            RelativeLayout rl = new RelativeLayout(context);
            rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView name = createATextView(RelativeLayout.ALIGN_LEFT, material.getName());
            rl.addView(name);
            TextView volume = createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, "" + material.getEstimated_amount());
            rl.addView(volume);

            materialsLinearLayout.addView(rl);
        }
    }

    @OnClick(R.id.map)
    void map(){
        AnalyticsEvents.getInstance(context).logEvent("map_navigation", null);
        if(selectedLocation != null) {
            // Locale.US keeps the decimal point in the coordinates, e.g. 41.5 formats as 41.500000
            // and not 41,500000, which would split the query value; nothing opens when no location
            // is set.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f", selectedLocation.getLocationLatitude(), selectedLocation.getLocationLongitude())));
            startActivity(intent);
        }
    }

    @OnClick(R.id.changeTaskTypeButton)
    void changeTaskTypeButton(){
        startActivityForResult(new Intent(context, TaskTypesActivity.class), REQUEST_TASK_TYPE_CODE);
    }

    @OnClick(R.id.taskUser)
    void changeTaskUserButton(){
        Intent intent = new Intent(context, UsersList.class);
        // No user is left out of the list.
        intent.putExtra("excluded_users", "");
        startActivityForResult(intent, REQUEST_TASK_USER_CODE);
    }

    @OnClick(R.id.changeTaskGroupButton)
    void changeTaskGroupButton(){
        startActivityForResult(new Intent(context, GroupsActivity.class), REQUEST_TASK_GROUP_CODE);
    }

    /**
     * The first tap fetches the skills list and opens the picker from the callback; later taps
     * reuse the cached list and selection, so the picker reopens with the earlier choices.
     */
    @OnClick(R.id.changeTaskSkillsButton)
    void changeTaskSkillsButton(){
        if(skills == null) getSkills();
        else goToSkills();
    }

    @OnClick(R.id.changeTaskLocationButton)
    void changeTaskLocationButton(){
        Intent intent = new Intent(context, LocationsList.class);
        intent.putExtra("sourceActivity", "AddTaskActivity");
        startActivityForResult(intent, REQUEST_TASK_LOCATION_CODE);
    }

    @OnClick(R.id.changeTaskActionButton)
    void changeTaskActionButton(){

        // The order of these labels is the position stored in action.
        final CharSequence values[] = {
                context.getResources().getString(R.string.TASK_ROLE_CLASSIC),
                context.getResources().getString(R.string.TASK_ROLE_PICKUP),
                context.getResources().getString(R.string.TASK_ROLE_DELIVERY),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(context.getResources().getString(R.string.select_task_action));
        // The current action is preselected, and the empty listener leaves the choice to be read
        // only when OK is pressed, so cancelling keeps the old action.
        builder.setSingleChoiceItems(values, action, (dialog, which) -> { });
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // The checked row's position becomes the new action.
            action = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            setAction();
        });

        builder.show();
    }

    @OnClick(R.id.changeTaskDurationButton)
    void changeTaskDurationButton(){

        final TimePickerDialog.OnTimeSetListener mTimeSetListener =
                new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Callbacks whose picker view isn't shown are ignored.
                        if (!view.isShown()) return;
                        // Hours and minutes become seconds, e.g. 1 h 30 min gives 3600 + 1800 =
                        // 5400.
                        durationSeconds = (hourOfDay * 3600) + (minute * 60);
                        setDuration();
                    }
                };

        // The picker opens at 00:00 in 24-hour mode, not at the current duration.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.AppTheme_PopupOverlay, mTimeSetListener, 0, 0, true);
        timePickerDialog.setTitle(R.string.select_task_duration);
        timePickerDialog.show();
    }

    @OnClick(R.id.changeTaskDescriptionButton)
    void changeTaskDescriptionButton(){
        Intent intent = new Intent(context, EditTaskDescriptionActivity.class);
        // The current text is handed over so the editor starts from it; the edited text comes back
        // under the same key.
        intent.putExtra("taskDescription", taskDescriptionStr);
        startActivityForResult(intent, REQUEST_EDIT_DESCRIPTION_CODE);
    }

    @OnClick(R.id.changeTaskMaterialsButton)
    void changeTaskMaterialsButton(){
        Intent intent = new Intent(context, TaskMaterialsList.class);
        // The current list is passed so the materials screen edits it; its result replaces the
        // whole list.
        intent.putExtra("materials", materials);
        startActivityForResult(intent, REQUEST_TASK_MATERIAL_CODE);
    }

    @OnClick(R.id.changeTaskCapacitiesButton)
    void changeTaskCapacitiesButton(){
        // Same lazy load as skills: fetched on first tap, then reused.
        if(capacities == null) getCapacities();
        else goToCapacities();
    }

    @OnClick(R.id.changeTaskEvidencesButton)
    void changeTaskEvidencesButton(){
        Intent intent = new Intent(context, EvidencesActivity.class);
        intent.putExtra("evidencesNumber", evidencesNumber);
        startActivityForResult(intent, REQUEST_TASK_EVIDENCES_CODE);
    }

    @OnClick(R.id.changeTaskAttachmentsButton)
    void changeTaskAttachmentsButton(){
        Intent intent = new Intent(context, AttachmentsActivity.class);
        // Both lists are passed so the attachments screen can return them still paired by index.
        intent.putExtra("attachments", attachments);
        intent.putStringArrayListExtra("attachmentsPaths", attachmentsPaths);
        startActivityForResult(intent, REQUEST_TASK_ATTACHMENTS_CODE);
    }

    @OnClick(R.id.timeWindowStart)
    void timeWindowStart(){
        // With no minimum given, createDatePickerDialog uses the current moment as both minimum
        // and default, so a start in the past can't be picked.
        createDatePickerDialog(getResources().getString(R.string.scheduled_date), null, new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                startDate = date;
                // An end chosen for the old start could fall outside the new start's range, so it
                // is dropped and its fields reset to "-".
                endDate = null;
                // Date.getTime() is in milliseconds; dividing by 1000 gives the seconds these
                // Utils formatters take.
                expectedArrivalDate.setText(Utils.getDateAndTimeForView(context, date.getTime() / 1000, false, false, TimeZone.getDefault().getID()));
                expectedArrivalHour.setText(Utils.getDateAndTime(context, date.getTime() / 1000, TimeZone.getDefault().getID()));
                expectedConclusionDate.setText("-");
                expectedConclusionHour.setText("-");
            }

            @Override
            public void onNegativeButtonClick(Date date) {
            }
        });
    }

    @OnClick(R.id.timeWindowEnd)
    void timeWindowEnd(){
        // The end picker is bounded by the start, so it opens only once a start exists; otherwise
        // an error dialog asks for the start.
        if(startDate != null) {
            createDatePickerDialog(getResources().getString(R.string.end), startDate, new SwitchDateTimeDialogFragment.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(Date date) {
                    endDate = date;
                    expectedConclusionDate.setText(Utils.getDateAndTimeForView(context, date.getTime() / 1000, false, false, TimeZone.getDefault().getID()));
                    expectedConclusionHour.setText(Utils.getDateAndTime(context, date.getTime() / 1000, TimeZone.getDefault().getID()));
                }

                @Override
                public void onNegativeButtonClick(Date date) {
                }
            });
        }
        else Utils.showErrorDialog(context, R.string.action_add_task, R.string.add_task_start_missing);
    }

    /**
     * Builds and shows the date-time picker with OK and cancel labels; minDate sets the lower
     * bound and default, and the caller's listener receives the chosen date.
     */
    private void createDatePickerDialog(String title, Date minDate, SwitchDateTimeDialogFragment.OnButtonClickListener listener){

        SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                title,
                getResources().getString(R.string.ok),
                getResources().getString(R.string.cancel)
        );

        // Assign values
        dateTimeDialogFragment.startAtCalendarView();

        dateTimeDialogFragment.set24HoursMode(true);
        // For the end picker the range runs from the start to the bound Utils.getEndOfDay returns
        // for the start date, and the picker opens at the start.
        if(minDate != null){
            dateTimeDialogFragment.setMinimumDateTime(minDate);
            dateTimeDialogFragment.setDefaultDateTime(minDate);
            dateTimeDialogFragment.setMaximumDateTime(Utils.getEndOfDay(minDate, Calendar.getInstance()));
        }
        else{
            // One Date serves as both minimum and default, so the picker opens exactly at its
            // lower bound.
            Date date = new Date();
            dateTimeDialogFragment.setMinimumDateTime(date);
            dateTimeDialogFragment.setDefaultDateTime(date);
        }
        try {
            // If the library rejects the day-and-month format, the error is only logged and the
            // picker keeps its own format.
            dateTimeDialogFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            Log.e("TAG", e.getMessage());
        }

        // Set listener
        dateTimeDialogFragment.setOnButtonClickListener(listener);

        // The title doubles as the fragment tag.
        dateTimeDialogFragment.show(getSupportFragmentManager(), title);
    }

    /**
     * Posts the selected type's form template as a new form, then posts the task linked to the
     * returned form; on failure only an error dialog is shown and no task is created.
     */
    private void postForm(){
        final MaterialDialog progress = Utils.createProgressDialog(this);
        for (Item i: selectedTaskType.getFormTemplate().getItems()) {
            // Items are changed in place on the selected type, e.g. a resource type "XTemplate"
            // becomes "X"; since replace removes every occurrence, a repeat call finds nothing
            // left to strip.
            i.setResourcetype(i.getResourcetype().replace("Template", ""));
            // Each item's server id is reset to 0 before the template is posted.
            i.setServerId(0);
        }
        PostFormBody form = new PostFormBody(selectedTaskType.getFormTemplate());
        APIService.getInstance(context).postForm(form, new Callback<PostFormBody>() {
            @Override
            public void success(PostFormBody mForm, Response response) {
                Log.e("FORM", "SUCCESS");
                Utils.dismissProgressDialog(progress);
                // Chaining here makes the task wait for the form's server id.
                postTask(mForm);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("FORM", "ERROR");
                Utils.dismissProgressDialog(progress);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Posts one request per capacity with a volume above 0, linking it to the created task's
     * resource URI; each request has its own progress dialog.
     */
    private void postCapacities(Task mTask){
        if(capacities != null) {
            for (int i= 0; i < capacities.size(); i++) {
                // Relies on capacitiesVolumes keeping the order and length of capacities, since
                // only the volumes are replaced by the capacities screen.
                if (capacitiesVolumes[i] <= 0) continue;
                Capacity capacity = capacities.get(i);
                MaterialDialog progress = Utils.createProgressDialog(this);
                PostCapacityBody capacityBody = new PostCapacityBody(capacity.getResourceUri(), mTask.getResourceUri(),
                        capacitiesVolumes[i]);
                APIService.getInstance(context).postTaskCapacity(mTask.getServerId(), capacityBody, new Callback<Object>() {
                    @Override
                    public void success(Object object, Response response) {
                        Utils.dismissProgressDialog(progress);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Utils.dismissProgressDialog(progress);
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
            }
        }
    }

    /**
     * Posts every material in the list as its own request against the created task's server id.
     */
    private void postMaterials(Task mTask){
        if(materials != null) {
            for (int i = 0; i < materials.size(); i++) {
                Material material = materials.get(i);
                final MaterialDialog progress = Utils.createProgressDialog(this);
                APIService.getInstance(context).postTaskMaterials(mTask.getServerId(), material, new Callback<Object>() {
                    @Override
                    public void success(Object material, Response response) {
                        Utils.dismissProgressDialog(progress);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Utils.dismissProgressDialog(progress);
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
            }
        }
    }

    /**
     * Links each checked skill to the created task by resource URI, one request each; nothing is
     * posted when the skills list was never fetched.
     */
    private void postSkills(Task mTask){
        if(skills != null) {
            // Only the checked skills are posted.
            for (int i = 0; i < skills.size(); i++) {
                if (!checkedSkills[i]) continue;
                Skill skill = skills.get(i);
                final MaterialDialog progress = Utils.createProgressDialog(this);
                PostSkillBody taskSkill = new PostSkillBody(skill.getResourceUri(), mTask.getResourceUri());
                APIService.getInstance(context).postTaskSkill(mTask.getServerId(), taskSkill, new Callback<Object>() {
                    @Override
                    public void success(Object object, Response response) {
                        Log.e("SKILL", "SUCCESS");
                        Utils.dismissProgressDialog(progress);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("SKILL", "ERROR");
                        Utils.dismissProgressDialog(progress);
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
            }
        }
    }

    /**
     * Builds the task from the draft fields and posts it; mForm is null when no form was posted,
     * and then no form id is set.
     */
    private void postTask(PostFormBody mForm){
        Task task = new Task();
        task.setType(selectedTaskType);
        if(mForm != null) task.setFormId(mForm.getServerId());
        // startDate and endDate must be non-null here; saveTaskAction checks both before either
        // path reaches this call.
        task.setScheduledStartDatetime(startDate.getTime() / 1000);
        task.setScheduledEndDatetime(endDate.getTime() / 1000);
        task.setUser(selectedUser);
        task.setGroup(selectedGroup);
        task.setLocation(selectedLocation);
        task.setRole(action);
        task.setOnSchedule(true);
        task.setAccepted(true);
        task.setServiceTime(durationSeconds);
        task.setDescription(taskDescriptionStr);
        // Required and remaining evidence counts are both set from the same array, so a new task
        // starts with everything still to collect.
        task.setHasPhotosEvidences(evidencesNumber[0]);
        task.setHasSignatureEvidences(evidencesNumber[1]);
        task.setHasBarcodeEvidences(evidencesNumber[2]);
        task.setHasQRCodeEvidences(evidencesNumber[3]);
        task.setHasTagEvidences(evidencesNumber[4]);
        task.setLeftPhotosEvidences(evidencesNumber[0]);
        task.setLeftSignatureEvidences(evidencesNumber[1]);
        task.setLeftBarcodeEvidences(evidencesNumber[2]);
        task.setLeftQRCodeEvidences(evidencesNumber[3]);
        task.setLeftTagEvidences(evidencesNumber[4]);

        final MaterialDialog progress = Utils.createProgressDialog(this);
        APIService.getInstanceNulls(context).postTask(task, new Callback<Task>() {
                    @Override
                    public void success(Task mTask, Response response) {
                        Log.e("TASK", "SUCCESS");
                        Utils.dismissProgressDialog(progress);
                        // These follow-up posts need the server id and resource URI that exist
                        // only on the returned task; they are fired without waiting, and the
                        // screen finishes straight after.
                        postSkills(mTask);
                        postCapacities(mTask);
                        postMaterials(mTask);
                        postAttachment(mTask);
                        // The task exists now: the screen says so and closes, so it can't be saved twice.
                        Toast.makeText(context, R.string.task_created, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("TASK", "ERROR");
                        Utils.dismissProgressDialog(progress);
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
    }

    /**
     * Checks in order type, start, end and end not before start, and shows the first failing
     * message only.
     */
    private void saveTaskAction(){
        if(selectedTaskType == null) Utils.showErrorDialog(context, R.string.action_add_task, R.string.add_task_type_missing);
        else if(startDate == null) Utils.showErrorDialog(context, R.string.action_add_task, R.string.add_task_start_missing);
        else if(endDate == null) Utils.showErrorDialog(context, R.string.action_add_task, R.string.add_task_end_missing);
        else if(endDate.getTime() < startDate.getTime()) Utils.showErrorDialog(context, R.string.action_add_task, R.string.add_task_end_before_start);
        else{

            // The form is posted only when the type has a template and the checkbox is ticked;
            // otherwise the task goes out with no form.
            if(selectedTaskType.getFormTemplate() != null && checkBox.isChecked()) postForm();
            else postTask(null);
        }
    }

    /**
     * Passes both the list and the volumes so the capacities screen can show current values and
     * return updated volumes.
     */
    private void goToCapacities(){
        Intent intent = new Intent(context, CapacitiesActivity.class);
        intent.putExtra("capacitiesVolumes", capacitiesVolumes);
        intent.putExtra("capacities", capacities);
        startActivityForResult(intent, REQUEST_TASK_CAPACITIES_CODE);
    }

    /**
     * Passes the selection and the list; the result replaces both.
     */
    private void goToSkills(){
        Intent intent = new Intent(context, SkillsActivity.class);
        intent.putExtra("checkedSkills", checkedSkills);
        intent.putExtra("skills", skills);
        startActivityForResult(intent, REQUEST_TASK_SKILLS_CODE);
    }

    /**
     * Fetches all skills with an empty search, stores them with an all-false selection of the same
     * length, then opens the picker; on failure nothing is cached, so the next tap fetches again.
     */
    private void getSkills() {
        final MaterialDialog progress = Utils.createProgressDialog(context);

        HashMap<String, String> data = new HashMap<>();
        data.put("search", "");
        APIService.getInstance(this).getSkills(data, new Callback<SkillsListResponse>() {
            @Override
            public void success(SkillsListResponse skillList, Response response) {
                skills = new ArrayList<>();
                skills.addAll(skillList.getResults());
                checkedSkills = new boolean[skills.size()];
                Utils.dismissProgressDialog(progress);
                goToSkills();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(progress);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void getCapacities() {
        HashMap<String, String> data = new HashMap<>();
        data.put("search", "");
        final MaterialDialog progress = Utils.createProgressDialog(context);
        APIService.getInstance(this).getCapacities(data, new Callback<CapacitiesListResponse>() {
            @Override
            public void success(CapacitiesListResponse capacitiesList, Response response) {
                // As with skills, the list and a zero volume array of the same size are created
                // together, keeping the two index-aligned.
                capacities = new ArrayList<>();
                capacities.addAll(capacitiesList.getResults());
                capacitiesVolumes = new int[capacities.size()];
                Utils.dismissProgressDialog(progress);
                goToCapacities();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(progress);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Each branch needs RESULT_OK; a cancelled picker leaves the draft unchanged, and the matching
     * set* call redraws only that section.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_TASK_TYPE_CODE && resultCode == Activity.RESULT_OK){
            selectedTaskType = (TaskType) data.getSerializableExtra("selectedTaskType");
            taskType.setText(selectedTaskType.getName());
            // The checkbox is enabled and shown only for a type with a form template, matching the
            // condition saveTaskAction checks.
            checkBox.setEnabled(selectedTaskType.getFormTemplate() != null);
            checkBoxLayout.setVisibility(selectedTaskType.getFormTemplate() != null ? View.VISIBLE : View.GONE);
            // The type's default is taken only while no duration is set, so a duration picked
            // earlier survives a change of type.
            if(durationSeconds == 0) durationSeconds = selectedTaskType.getDefaultServiceTime();
            setDuration();
            // The type's description fills the field only while no description has been written,
            // so user text is never overwritten.
            if(taskDescriptionStr == null || taskDescriptionStr.length() == 0){
                taskDescriptionStr = selectedTaskType.getDescription();
                taskDescription.setText(taskDescriptionStr);
            }
        }
        else if(requestCode == REQUEST_TASK_USER_CODE && resultCode == Activity.RESULT_OK){
            selectedUser = (User) data.getSerializableExtra("selectedUser");
            taskUser.setText(selectedUser.getName());
        }
        else if(requestCode == REQUEST_TASK_GROUP_CODE && resultCode == Activity.RESULT_OK){
            selectedGroup = (TaskGroup) data.getSerializableExtra("selectedGroup");
            taskGroup.setText(selectedGroup.getName());
        }
        else if(requestCode == REQUEST_TASK_SKILLS_CODE && resultCode == Activity.RESULT_OK){
            // The skills screen returns the list and its checked flags together, which keeps them
            // index-aligned for setSkills and postSkills.
            skills = (ArrayList<Skill>) data.getSerializableExtra("selectedSkills");
            checkedSkills = data.getBooleanArrayExtra("checkedSkills");
            setSkills();
        }
        else if(requestCode == REQUEST_TASK_CAPACITIES_CODE && resultCode == Activity.RESULT_OK){
            // Only the volumes come back; the capacities list kept from the fetch stays as it was.
            capacitiesVolumes = data.getIntArrayExtra("capacitiesVolumes");
            setCapacities();
        }
        else if(requestCode == REQUEST_TASK_LOCATION_CODE && resultCode == Activity.RESULT_OK){
            selectedLocation = (Location) data.getSerializableExtra("selectedLocation");
            setLocation();
        }
        else if(requestCode == REQUEST_EDIT_DESCRIPTION_CODE && resultCode == Activity.RESULT_OK){
            taskDescriptionStr = data.getStringExtra("taskDescription");
            taskDescription.setText(taskDescriptionStr);
        }
        else if(requestCode == REQUEST_TASK_EVIDENCES_CODE && resultCode == Activity.RESULT_OK){
            evidencesNumber = data.getIntArrayExtra("evidencesNumber");
            setEvidences();
        }
        else if(requestCode == REQUEST_TASK_MATERIAL_CODE && resultCode == Activity.RESULT_OK){
            materials = (ArrayList<Material>) data.getSerializableExtra("materials");
            setMaterials();
        }
        else if(requestCode == REQUEST_TASK_ATTACHMENTS_CODE && resultCode == Activity.RESULT_OK){
            attachments = (ArrayList<Attachment>) data.getSerializableExtra("attachments");
            // The paths are replaced together with the attachments so postAttachment keeps pairing
            // them by index.
            attachmentsPaths = data.getStringArrayListExtra("attachmentsPaths");
            setAttachments();
        }
    }

    /**
     * Creates a row label placed by the given RelativeLayout rule, e.g. ALIGN_PARENT_RIGHT for a
     * value column, with fixed color, 16 sp size and the bundled Roboto font.
     */
    private TextView createATextView(int align, String text){
        TextView tv = new TextView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 10 to the right and 10 below.
        layoutParams.setMargins(0, 0, 10, 10);
        layoutParams.addRule(align);
        tv.setLayoutParams(layoutParams);
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(context, R.color.current_task_dark_text));
        tv.setTextSize(16.0F);
        // The font is loaded from assets on every call, once per label created.
        tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        return tv;
    }
}
