/*
 * Shows the number of attachments of the task held by TaskActivity. onCreateView binds the views
 * and starts a server request for that task's attachments; when it answers, the container is
 * cleared and gets one row with a label and the count, or a single "-" row when the list is empty
 * or the request fails. Rows are built in code, and each refill removes earlier rows so repeated
 * loads do not stack them.
 */
package com.zalrafen.driviantasks.tasks;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.attachments.AttachmentsListResponse;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AttachmentsFragment extends Fragment {

    @BindView(R.id.attachmentsContainer)
    LinearLayout attachmentsContainer;
    @BindView(R.id.noAttachmentsContainer)
    LinearLayout noAttachmentsContainer;
    /**
     * Null until the request succeeds; fillView is only called after it has been set.
     */
    private List<Attachment> attachments;

    public AttachmentsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_attachments_info, container, false);
        ButterKnife.bind(this, rootView);

        initialize();
        return rootView;
    }

    public void initialize() {
        loadAttachments();
    }

    private void loadAttachments() {
            // The host must be a TaskActivity, or the cast throws; requireNonNull throws if the
            // activity has no task.
            getTaskAttachments(Objects.requireNonNull(((TaskActivity)getActivity()).getTask()));
    }

    /**
     * The container and activity checks matter because the response can arrive after the view has
     * been torn down or the fragment detached.
     */
    private void fillView() {
        if (attachments.size() == 0) {
            noAttachments();
        }else if (attachmentsContainer != null && getActivity() != null) {
            attachmentsContainer.removeAllViews();
                createAttachmentInfo();
        }
    }

    private void createAttachmentInfo(){
        RelativeLayout rowLayout = new RelativeLayout(getActivity());

        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rowLayout.addView(createATextView(RelativeLayout.ALIGN_LEFT, getResources().getString(R.string.files)));
        // Right-aligned count as text, e.g. three results show "3".
        rowLayout.addView(createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, attachments.size()+""));
        attachmentsContainer.addView(rowLayout);
    }

    private void noAttachments(){
        if (attachmentsContainer != null && getActivity() != null) {
            attachmentsContainer.removeAllViews();
            RelativeLayout rowLayout = new RelativeLayout(getActivity());
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rowLayout.addView(createATextView(RelativeLayout.ALIGN_LEFT, "-"));
            attachmentsContainer.addView(rowLayout);
        }
    }


    /**
     * Builds one label: wrap-content size, 10 px right and bottom margins (pixels, not dp), the
     * given RelativeLayout rule, 18 sp text in the Roboto font loaded from assets.
     */
    private TextView createATextView(int alignment, String text) {
        TextView textView = new TextView(getActivity());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int margin = 10;

        rl.setMargins(0, 0, margin, margin);
        rl.addRule(alignment);
        textView.setLayoutParams(rl);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
        textView.setTextSize(18);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"));
        return textView;
    }

    private void getTaskAttachments(Task task){
        // The request uses the task's server id, not the local id.
        APIService.getInstance(getActivity()).getTaskAttachments(task.getServerId(), new Callback<AttachmentsListResponse>(){

            @Override
            public void success(AttachmentsListResponse attachmentsListResponse, Response response) {
                attachments = attachmentsListResponse.getResults();
                fillView();
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    noAttachments();
                } catch (NullPointerException e){ }
            }
        });
    }
}
