/*
 * Shows an editor preloaded with the description passed in the intent and, on the toolbar send
 * action, returns the edited text through setResult. For a task known to the server it sends a
 * partial patch holding only the description. On success it updates the local row found by the
 * server's resource URI. On failure it updates the local row found by id and saves an
 * UpdateTaskRequest with the same text. A progress dialog covers the network call and is dismissed
 * in both callbacks before the activity finishes.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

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
import com.zalrafen.driviantasks.api.task.UpdateTaskRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Edits the description of a task. A nonzero taskId patches the server and local copy; taskId 0
 * only hands the text back to the caller as an activity result, which both give.
 */
public class EditTaskDescriptionActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.descriptionEditText)
    EditText descriptionEditText;

    private String taskDescription;
    private int taskId;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_task_description);
        ButterKnife.bind(this);
        // An absent extra yields 0, which saveAction treats as a task that is not on the server.
        taskId = getIntent().getIntExtra("taskID", 0);
        taskDescription = getIntent().getStringExtra("taskDescription");
        // Kept so the toolbar lambdas can reach the activity; it is this activity, so the cast in
        // the back handler holds.
        context = this;
        initialize();
    }

    void initialize() {
        // The inflated menu supplies the actionSend item that triggers saveAction.
        toolbar.inflateMenu(R.menu.menu_evidence);
        toolbar.setTitle(getResources().getString(R.string.edit_task_description));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.actionSend:
                    saveAction();
                    break;
            }
            // Returns true for every item, so taps on ids other than actionSend are consumed
            // without effect.
            return true;
        });
        descriptionEditText.setText(taskDescription);
        descriptionEditText.requestFocus();
        // Asks for the keyboard to show when the window gets focus, so the user can type into the
        // focused field at once.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void saveAction() {

        if (taskId != 0) {

            //update exist task
            final MaterialDialog progressDialog = Utils.createProgressDialog(this);

            Map<String, Object> map = new HashMap<>();
            // Only the description key is sent, so other task fields on the server are left as
            // they are.
            map.put("description", descriptionEditText.getText().toString());

            APIService.getInstance(context).patchTask(taskId, map, new Callback<Task>() {
                @Override
                public void success(Task serverTask, Response response) {
                    // Looks the local row up by the resource URI in the server's reply rather than
                    // by id.
                    Task dbTask = Task.getTaskByResourceUri(serverTask.getResourceUri());
                    dbTask.setDescription(descriptionEditText.getText().toString());
                    dbTask.save();
                    Utils.dismissProgressDialog(progressDialog);
                    setResult(RESULT_OK, new Intent().putExtra("taskDescription", dbTask.getDescription()));
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    Task dbTask = Task.getTaskByID(taskId);
                    // requireNonNull throws NullPointerException if no local task has this id.
                    Objects.requireNonNull(dbTask).setDescription(descriptionEditText.getText().toString());
                    dbTask.save();
                    // Saved after the local task, holding the id and the edited text of the patch
                    // that failed.
                    UpdateTaskRequest updateTaskRequest = new UpdateTaskRequest(taskId, descriptionEditText.getText().toString());
                    updateTaskRequest.save();
                    Utils.dismissProgressDialog(progressDialog);
                    setResult(RESULT_OK, new Intent().putExtra("taskDescription", dbTask.getDescription()));
                    finish();
                }
            });


        } else {

            // With no server task nothing is stored here; the caller receives the text under the
            // same taskDescription key as the other paths.
            Intent data = new Intent();
            data.putExtra("taskDescription", descriptionEditText.getText().toString());
            setResult(RESULT_OK, data);
            finish();

        }


    }
}
