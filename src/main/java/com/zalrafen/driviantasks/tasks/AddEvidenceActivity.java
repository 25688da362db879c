package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Shows the photo AddTaskEvidenceActivity took (the "path" extra) and uploads it as a photo
 * evidence (type "0") of the task whose resource URI is the "task" extra. Like the signature, a
 * failed upload is kept as a local evidence to be sent later, and both outcomes return RESULT_OK
 * with the photo's "localPath".
 */
public class AddEvidenceActivity extends AppCompatActivity {

    private ImageView photoImageView;
    private Button sendButton;
    private Toolbar toolbar;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_evidence);
        context = this;
        toolbar = findViewById(R.id.toolbar);
        photoImageView = findViewById(R.id.photoImageView);
        sendButton = findViewById(R.id.sendButton);

        toolbar.setTitle(R.string.photo);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        Picasso.get().load(Uri.fromFile(new File(getIntent().getStringExtra("path")))).into(photoImageView);

        sendButton.setOnClickListener(view -> sendPhotoEvidence());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void sendPhotoEvidence() {
        File photo = new File(getIntent().getStringExtra("path"));
        TypedFile typedFile = new TypedFile("image/*", photo);
        String task = getIntent().getStringExtra("task");

        MaterialDialog spinnerDialog = Utils.createProgressDialog(this);
        APIService.getInstance(context).postEvidence(task, typedFile, "0", "", "", new Callback<Evidence>() {
            @Override
            public void success(Evidence resEvidence, Response response) {
                resEvidence.setLocalPath(getIntent().getStringExtra("path"));
                resEvidence.save();
                Utils.dismissProgressDialog(spinnerDialog);
                Task mTask = Task.getTaskByResourceUri(task);
                mTask.decrementLeftPhotosEvidences();
                mTask.save();
                Intent result = new Intent();
                result.putExtra("localPath", resEvidence.getLocalPath());
                AddEvidenceActivity.this.setResult(RESULT_OK, result);
                AddEvidenceActivity.this.finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Evidence resEvidence = new Evidence();
                resEvidence.setTask(task);
                resEvidence.setType("0");
                resEvidence.setCode("");
                resEvidence.setLocalPath(getIntent().getStringExtra("path"));
                resEvidence.setOrganization(User.getCurrentUser(context).getOrganization());
                resEvidence.save();
                Task mTask = Task.getTaskByResourceUri(task);
                mTask.decrementLeftPhotosEvidences();
                mTask.save();
                Utils.dismissProgressDialog(spinnerDialog);
                Intent result = new Intent();
                result.putExtra("localPath", resEvidence.getLocalPath());
                AddEvidenceActivity.this.setResult(RESULT_OK, result);
                AddEvidenceActivity.this.finish();
            }
        });
    }
}
