/*
 * Shows one evidence photo with its description, and offers a toolbar action that deletes it.
 * onCreate binds the views and calls initialize, which sets up the toolbar and then fillView.
 * fillView reads the intent extras and resolves currentEvidence, which the delete action needs.
 * Deletion calls the API. On success and on failure alike, it updates the task, returns the
 * evidence's uri and type as the activity result, deletes the local record and finishes.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.DeleteEvidence;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewEvidenceActivity extends AppCompatActivity {

    @BindView(R.id.photoContainer) ImageView photoContainer;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.descriptionView) TextView descriptionView;

    /**
     * Set by fillView from the intent extras, and stays null when no evidence matches.
     */
    private Evidence currentEvidence;
    private Context context;
    /**
     * Comes from the "taskServerId" extra and defaults to 0 when that extra is absent.
     */
    private int taskServerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        setContentView(R.layout.activity_view_evidence);
        ButterKnife.bind(this);
        initialize();
    }

    void initialize()
    {
        this.toolbar.setTitle(getResources().getString(R.string.view_evidence));
        this.toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        this.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The navigation icon behaves the same as the system back button.
        this.toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        this.toolbar.inflateMenu(R.menu.menu_view_evidence);
        this.toolbar.setOnMenuItemClickListener(item -> {

            if(item.getItemId() == R.id.action_delete_evidence) {
                actionDeleteEvidence();
            }
            // Returns true for every menu item, so each click is reported as handled even when it
            // is not the delete action.
            return true;
        });

        fillView();
    }

    private void actionDeleteEvidence() {
        // requireNonNull throws if fillView resolved no evidence, so deleting needs a matched
        // record.
        APIService.getInstance(this).deleteEvidence(Objects.requireNonNull(currentEvidence).getServerId(), new Callback<String>() {
            @Override
            public void success(String string, Response response) {
                // Updates the task's evidence bookkeeping for this evidence type before the local
                // record is removed.
                Task.updateDeletedEvidence(taskServerId, currentEvidence.getType());
                Intent result = new Intent();
                // The caller gets back the uri and type of the deleted evidence so it can update
                // its own list.
                result.putExtra("uri", currentEvidence.getResourceUri());
                result.putExtra("type", currentEvidence.getType());
                setResult(RESULT_OK,result);

                // The local row is deleted after the result is set, and finish then hands that
                // result back.
                currentEvidence.delete();
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed server call is still handled as a local deletion, so the user sees the
                // same outcome either way.
                Task.updateDeletedEvidence(taskServerId, currentEvidence.getType());

                // A DeleteEvidence row holding the server id and the organization is saved only
                // when the server id is non-zero.
                if(currentEvidence.getServerId() != 0) {
                    DeleteEvidence deleteEvidence = new DeleteEvidence();
                    deleteEvidence.setServerId(currentEvidence.getServerId());
                    deleteEvidence.setOrganization(User.getCurrentUser(context).getOrganization());
                    deleteEvidence.save();
                }

                Intent result = new Intent();
                result.putExtra("uri", currentEvidence.getResourceUri());
                result.putExtra("type", currentEvidence.getType());
                setResult(RESULT_OK,result);

                currentEvidence.delete();
                finish();
            }
        });
    }

    private void fillView() {
        String uri = getIntent().getStringExtra("uri");
        String localPath = getIntent().getStringExtra("localPath");
        this.taskServerId = getIntent().getIntExtra("taskServerId", 0);
        // A non-empty "uri" extra wins and is looked up by resource URI. Otherwise the "localPath"
        // extra is used. If both are missing, currentEvidence stays null.
        if(uri == null || Objects.requireNonNull(uri).length() == 0) {
            if (localPath != null)
                this.currentEvidence = Evidence.getEvidenceByLocalPath(localPath);
        }
        else
            this.currentEvidence = Evidence.getEvidenceByResourceURI(uri);

        // The photo is always loaded from localPath, even when the evidence was found by uri.
        // Without a localPath no image is shown.
        if (localPath != null) {
            Uri imageUri = Uri.fromFile(new File(localPath));
            Picasso.get().load(imageUri).placeholder(R.drawable.ic_loading_evidence).into(photoContainer);
        }

        // Throws NullPointerException if neither lookup found evidence. The description is shown
        // only when Utils.isValidString accepts it.
        if(Utils.isValidString(Objects.requireNonNull(this.currentEvidence).getDescription()))
            descriptionView.setText(currentEvidence.getDescription());
    }
}
