/*
 * Activity that lists a task's attachments. onCreate binds the views and calls initialize, which
 * sets up the toolbar with a back arrow, reads the integer "taskID" extra and requests the
 * attachments. The callback stores them in attachmentsList, and createListView either fills the
 * ListView through AttachmentsArrayAdapter or shows the empty message. Tapping a row opens the
 * attachment's authorization URL with an ACTION_VIEW intent. On a failed request a network error
 * dialog is also shown.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.attachments.AttachmentsListResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

    /**
     * Swipe-to-refresh is disabled in initialize, so the list loads once per onCreate.
     */
    public class TaskAttachmentsList extends AppCompatActivity {

    /**
     * The activity itself, set in onCreate before initialize uses it for colors, dialogs and the
     * back action.
     */
    private Context context;
    private int taskId;
    /**
     * Null until a successful response. A failure leaves it unchanged, which on the first load
     * means the empty view is shown.
     */
    private List<Attachment> attachmentsList;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    @BindView(R.id.emptyView)
    TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments_list);
        ButterKnife.bind(this);
        context = this;
        initialize();
    }

    void initialize() {

        toolbar.setTitle(R.string.attachments);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The cast holds because context is this activity.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        swipeContainer.setEnabled(false);

        // requireNonNull throws NullPointerException when the intent has no extras. If other
        // extras are present but "taskID" is missing, getInt returns 0.
        taskId = Objects.requireNonNull(getIntent().getExtras()).getInt("taskID");
        emptyView.setText(getResources().getString(R.string.no_attachments_to_show));

        getTaskAttachments();
    }

    private void getTaskAttachments() {
        final MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(context).getTaskAttachments(taskId,new Callback<AttachmentsListResponse>() {
            @Override
            public void success(AttachmentsListResponse attachmentsListResponse, Response response) {
                attachmentsList = attachmentsListResponse.getResults();
                createListView();
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // Called with the unchanged list; if nothing was loaded yet, this shows the empty
                // view.
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * The adapter is attached only when there is at least one attachment. Otherwise emptyView is
     * shown and the ListView keeps whatever adapter it had.
     */
    private void createListView() {
        AttachmentsArrayAdapter adapter = new AttachmentsArrayAdapter(this, attachmentsList) ;
        if(attachmentsList != null && attachmentsList.size() != 0 ) {
            emptyView.setVisibility(View.GONE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // position indexes attachmentsList directly, which matches the row order because
                // the adapter was built over this same list.
                Attachment attachment = attachmentsList.get(position);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getUrlAuthorization())));
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    class AttachmentsArrayAdapter extends ArrayAdapter<Attachment> {

        private final Context context;

        AttachmentsArrayAdapter(Context aContext,  List<Attachment> values) {
            // Reuses the evidences row layout for attachment rows.
            super(aContext, R.layout.adapter_evidences_list, values);
            context = aContext;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView brings its ViewHolder in the tag, so findViewById for the two
            // cached views runs only when a row is first inflated.
            Attachment item = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.adapter_evidences_list, parent, false);
                viewHolder.evidenceType = convertView.findViewById(R.id.evidenceType);
                viewHolder.evidenceImage = convertView.findViewById(R.id.evidenceImage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The description is shown if it is non-empty; otherwise the original file name is
            // shown.
            if (item.getDescription() != null && item.getDescription().length() > 0) {
                viewHolder.evidenceType.setText(item.getDescription());
            } else {
                viewHolder.evidenceType.setText(item.getOriginalName());
            }
            // The suffix checks are case-sensitive on getName. For example, "scan.pdf" gets the
            // PDF placeholder, while "photo.JPG" matches none of them and gets the generic one.
            if (item.getName().endsWith(".pdf")) {
                viewHolder.evidenceImage.setImageResource(R.drawable.attachment_pdf_placeholder);
            } else if (item.getName().endsWith(".png") || item.getName().endsWith(".jpeg")
                    || item.getName().endsWith(".jpg") || item.getName().endsWith(".bmp")) {
                viewHolder.evidenceImage.setImageResource(R.drawable.attchment_image_placeholder);
            } else {
                viewHolder.evidenceImage.setImageResource(R.drawable.attachment_placeholder);
            }

            // anchorLayout is not cached in the holder, so it is looked up on every call and
            // hidden, because attachment rows have no use for it.
            LinearLayout anchorLayout = convertView.findViewById(R.id.anchorLayout);
            anchorLayout.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Caches the two row views in each row's tag; being static, it holds no reference to the
     * activity.
     */
    static class ViewHolder {
        private TextView evidenceType;
        private CircleImageView evidenceImage;
    }
}
