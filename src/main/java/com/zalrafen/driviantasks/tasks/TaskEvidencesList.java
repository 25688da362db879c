/*
 * Shows the evidences attached to one task, read from the local database using the task id passed
 * in the "taskID" intent extra. onCreate binds the views and calls initialize, which sets up the
 * toolbar, loads the list and fills it through createListView. Later changes reload the list from
 * the database and call createListView again: a return from the add or viewer screen, or a delete.
 * On a return, the task is first fetched from the server and stored, and if that call fails the
 * stored data is used as it is. Each row gets a thumbnail or icon chosen by evidence type, plus a
 * popup menu to delete the evidence that is hidden once the task is closed.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskEvidencesList extends AppCompatActivity {

    /**
     * Holds this activity, so lambdas and callbacks can use it, and the navigation listener casts
     * it back to AppCompatActivity.
     */
    private Context context;
    /**
     * Replaced, not modified, on each reload; the item click listener indexes into it by position,
     * so it must be the same list the current adapter was built from.
     */
    private List<Evidence> evidencesList;
    /**
     * Server id of the task, used both for database lookups and for API calls.
     */
    private int taskId;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Caches a row's child views; it is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        private CircleImageView evidenceImage;
        private TextView evidenceType;
        private TextView evidenceCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidences_list);
        ButterKnife.bind(this);
        context = this;
        // Must run after ButterKnife.bind, because initialize uses the bound fields.
        initialize();
    }

    void initialize() {

        toolbar.setTitle(R.string.task_evidences);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        // Throws NullPointerException if the activity was started without extras; if the key is
        // absent, getInt yields 0.
        this.taskId = Objects.requireNonNull(this.getIntent().getExtras()).getInt("taskID");
        // Called before the first Task.getTaskByID lookup below.
        Utils.initDB(this);

        // show action buttons
        toolbar.inflateMenu(R.menu.menu_expense_list);
        // Adding uses request code 0, and onActivityResult ignores both request and result codes,
        // so any return from that screen triggers a server refresh.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                Intent i = new Intent(this, AddTaskEvidenceActivity.class);
                i.putExtra("taskID", taskId);
                startActivityForResult(i, 0);
            }
            return true;
        });

        // set color for the progress bar; pull to refresh stays disabled
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        // Only the colour scheme is configured and the gesture is off.
        swipeContainer.setEnabled(false);
        // Throws if no task with this id is stored locally.
        evidencesList = Objects.requireNonNull(Task.getTaskByID(this.taskId)).getTaskEvidences();
        emptyView.setText(getResources().getString(R.string.no_evidences_to_show));
        createListView();
    }

    /**
     * Runs for every returning child activity, cancelled or not: it asks the server for the task
     * with the fields given by Task.getFields, then rebuilds the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Map<String, String> params = new HashMap<>();
        params.put("fields", Task.getFields());
        // The API takes the task id as a string, hence the concatenation with an empty string.
        APIService.getInstance(this.getBaseContext()).getTask("" + this.taskId, params, new Callback<Task>() {
            @Override
            public void success(Task task, Response response) {
                // Stores the fresh task under the current user's organization before re-reading,
                // so the reload below sees the server's evidences.
                Task.saveTask(task, TaskEvidencesList.this.getBaseContext(),
                        User.getCurrentUser(TaskEvidencesList.this.context).getOrganization());
                evidencesList = Objects.requireNonNull(Task.getTaskByID(taskId)).getTaskEvidences();
                createListView();
            }

            @Override
            public void failure(RetrofitError error) {
                // the data from the DB is shown
                evidencesList = Objects.requireNonNull(Task.getTaskByID(taskId)).getTaskEvidences();
                createListView();
            }
        });
    }

    /**
     * Builds a new adapter on each call, so the list shown always matches the current
     * evidencesList.
     */
    private void createListView() {

        EvidenceArrayAdapter adapter = new EvidenceArrayAdapter(this, evidencesList);

        // Visibility of the empty message is toggled by hand on each rebuild rather than by
        // attaching it to the ListView.
        if (evidencesList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        // Only evidence types "0", "1" and "5" open the viewer; taps on other types do nothing.
        // Request code 0 routes the return through onActivityResult and refreshes the list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Evidence evidence = evidencesList.get(position);
            switch (evidence.getType()) {
                case "0":
                case "1":
                case "5":
                    Intent intent = new Intent(context, ViewEvidenceActivity.class);
                    intent.putExtra("uri", evidence.getResourceUri());
                    intent.putExtra("localPath", evidence.getLocalPath());
                    intent.putExtra("taskServerId", taskId);
                    // Returning from the viewer refreshes the list, as after a delete there.
                    startActivityForResult(intent, 0);
                    break;
            }
        });

    }

    /**
     * Anchors the menu to the row's anchor layout at its end edge; the only handled item is
     * moreDelete.
     */
    private void showPopup(View v, final Evidence evidence) {
        PopupMenu popup = new PopupMenu(context, v, Gravity.END);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.moreDelete) {
                actionDeleteEvidence(evidence);
            }
            return true;
        });
        popup.inflate(R.menu.evidences_popup_more);
        popup.show();
    }

    /**
     * Both callbacks call Task.updateDeletedEvidence with the evidence type, delete the local
     * evidence, and reload and rebuild the list; they differ only in the failure branch's extra
     * DeleteEvidence record.
     */
    private void actionDeleteEvidence(final Evidence currentEvidence) {

        APIService.getInstance(context).deleteEvidence(currentEvidence.getServerId(), new Callback<String>() {

            @Override
            public void success(String s, Response response) {
                Task.updateDeletedEvidence(TaskEvidencesList.this.taskId, currentEvidence.getType());
                currentEvidence.delete();
                evidencesList = Objects.requireNonNull(Task.getTaskByID(TaskEvidencesList.this.taskId))
                        .getTaskEvidences();
                createListView();
            }

            @Override
            public void failure(RetrofitError error) {
                Task.updateDeletedEvidence(TaskEvidencesList.this.taskId, currentEvidence.getType());
                // On a failed request, a DeleteEvidence holding the evidence's server id and the
                // user's organization is saved before the local evidence is removed.
                DeleteEvidence delete = new DeleteEvidence();
                delete.setServerId(currentEvidence.getServerId());
                delete.setOrganization(User.getCurrentUser(context).getOrganization());
                delete.save();
                currentEvidence.delete();
                evidencesList = Objects.requireNonNull(Task.getTaskByID(TaskEvidencesList.this.taskId))
                        .getTaskEvidences();
                createListView();
            }
        });
    }

    /**
     * Non-static inner class, so rows can read the activity's taskId and call its showPopup.
     */
    class EvidenceArrayAdapter extends ArrayAdapter<Evidence> {
        private final Context context;

        EvidenceArrayAdapter(Context context, List<Evidence> values) {
            super(context, R.layout.adapter_evidences_list, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Evidence item = getItem(position);
            // Inflates and caches a new row only when no recycled view is given; otherwise it
            // reuses the holder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_evidences_list, parent,
                        false);
                holder = new ViewHolder();
                holder.evidenceType = convertView.findViewById(R.id.evidenceType);
                holder.evidenceCode = convertView.findViewById(R.id.evidenceCode);
                holder.evidenceImage = convertView.findViewById(R.id.evidenceImage);
                // hold the view objects in an object, so they don't need to be re-fetched
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The type string is parsed as an index into evidence_type_array; for example, type
            // "3" picks the fourth entry. A non-numeric type throws NumberFormatException.
            holder.evidenceType.setText(getResources().getStringArray(R.array.evidence_type_array)[Integer
                    .parseInt(Objects.requireNonNull(item).getType())]);
            switch (item.getType()) {
                case "0":
                case "1":
                case "5":
                    // A non-empty local path wins over the authorized URL; if both are missing, no
                    // image is loaded. The image is resized to the image view's layout width and
                    // height and centre-cropped.
                    if (item.getLocalPath() != null && item.getLocalPath().length() > 0) {
                        Uri uri = Uri.fromFile(new File(item.getLocalPath()));
                        Picasso.get().load(uri)
                                .placeholder(R.drawable.ic_loading_evidence)
                                .resize(holder.evidenceImage.getLayoutParams().width,
                                        holder.evidenceImage.getLayoutParams().height)
                                .centerCrop()
                                .into(holder.evidenceImage);
                    } else if (item.getUrlAuthorization() != null) {
                        Picasso.get().load(item.getUrlAuthorization())
                                .placeholder(R.drawable.ic_loading_evidence)
                                .resize(holder.evidenceImage.getLayoutParams().width,
                                        holder.evidenceImage.getLayoutParams().height)
                                .centerCrop()
                                .into(holder.evidenceImage);
                    }
                    // Type "5" shows a code in addition to its image, unlike types "0" and "1".
                    if (item.getType().equals("5")) {
                        holder.evidenceCode.setText(item.getCode());
                    }
                    break;
                // Barcode, QR and NFC rows get fixed icons; the first two also show the evidence
                // code, while NFC shows only the icon.
                case "2": // barcode
                    holder.evidenceImage
                            .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_barcode_evidence_check));
                    holder.evidenceCode.setText(item.getCode());
                    break;
                case "3": // qr code
                    holder.evidenceImage
                            .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_qrcode_evidence_check));
                    holder.evidenceCode.setText(item.getCode());
                    break;
                case "4": // nfc tag
                    holder.evidenceImage
                            .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_evidence_check));
                    break;
            }

            LinearLayout llMoreActions = convertView.findViewById(R.id.moreButtonLayout);
            // Looks the task up again for every row; rows for a closed task hide the more-actions
            // button, so no delete menu is offered.
            if (Task.getTaskByID(taskId).getCurrentStatus() != Task.CLOSED) {
                LinearLayout llAnchorPopup = convertView.findViewById(R.id.anchorLayout);
                // The popup is anchored to the anchor layout rather than to the button that was
                // tapped.
                llMoreActions.setOnClickListener(v -> showPopup(llAnchorPopup, item));
            } else {
                llMoreActions.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
