/*
 * Shows, for one task, how many photo, signature, barcode, QR code and tag evidences exist against
 * how many are required, using the Task held by the host TaskActivity. initialize runs from
 * onCreateView after binding, and setTask must come before fillView because fillView reads task. A
 * tap on the evidences area opens TaskEvidencesList with the task's server id. On return, the task
 * is fetched again from the activity and the counts are redrawn. A row is shown only for a type
 * that has items or a requirement; when no type has either, every row is hidden and a single dash
 * placeholder appears instead.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Intent;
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
import butterknife.OnClick;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;

public class EvidencesFragment extends Fragment {

    @BindView(R.id.photoNumber)
    TextView photoNumber;
    @BindView(R.id.signatureNumber)
    TextView signatureNumber;
    @BindView(R.id.barcodeNumber)
    TextView barcodeNumber;
    @BindView(R.id.qrcodeNumber)
    TextView qrcodeNumber;
    @BindView(R.id.tagNumber)
    TextView tagNumber;
    @BindView(R.id.barcodeContainer)
    LinearLayout barcodeContainer;
    @BindView(R.id.qrcodeContainer)
    LinearLayout qrcodeContainer;
    @BindView(R.id.tagContainer)
    LinearLayout tagContainer;
    @BindView(R.id.photoContainer)
    LinearLayout photoContainer;
    @BindView(R.id.signatureContainer)
    LinearLayout signatureContainer;
    @BindView(R.id.noEvidencesContainer)
    LinearLayout noEvidencesContainer;

    /**
     * Re-read from the host activity on each initialize and on each return from the evidence list.
     */
    private Task task;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_evidences_info, container, false);

        ButterKnife.bind(this, view);

        initialize();

        return view;
    }

    @OnClick(R.id.evidencesFragment)
    void evidencesFragment() {
        Organization.getCurrentOrganization();
        Intent intent = new Intent(getActivity(), TaskEvidencesList.class);
        // The server id, not a local id, is passed under the taskID key.
        intent.putExtra("taskID", task.getServerId());
        // Any request code works here, since onActivityResult does not check it.
        startActivityForResult(intent, 0);
    }

    /**
     * Refreshes on every result, whatever the request or result code, including a cancelled
     * return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Update the list once user returns back to it
        setTask();
        fillView();
    }


    public void initialize() {
        setTask();

        fillView();
    }

    private void setTask() {
        // Throws ClassCastException if the fragment is hosted by anything other than TaskActivity.
        task = ((TaskActivity) getActivity()).getTask();
    }



    //-----------------//
    // LOCAL FUNCTIONS //
    //-----------------//

    public void fillView() {

        // fillView is public and may be called before onCreateView has bound the views; a null
        // container means binding has not happened, so it returns and leaves drawing to
        // initialize.
        if (noEvidencesContainer == null) return; //not created yet;

        int photoEvidencesCount = task.getTaskPhotoEvidences().size();
        int signatureEvidencesCount = task.getTaskSignatureEvidences().size();
        int barcodeEvidencesCount = task.getTaskBarcodeEvidences().size();
        int qrcodeEvidencesCount = task.getTaskQRCodeEvidences().size();
        int tagEvidencesCount = task.getTaskTagEvidences().size();
        // Clears any placeholder from a previous call so repeated refreshes do not stack dashes.
        noEvidencesContainer.removeAllViews();

        // Both the collected list sizes and the required counts must be zero for the empty state;
        // a type with a requirement but no items still gets a row showing 0/n.
        if (photoEvidencesCount == 0 && signatureEvidencesCount == 0 && barcodeEvidencesCount == 0
                && qrcodeEvidencesCount == 0 && tagEvidencesCount == 0 &&
                task.getHasPhotosEvidences() == 0 && task.getHasSignatureEvidences() == 0 &&
                task.getHasBarcodeEvidences() == 0 && task.getHasQRCodeEvidences() == 0 && task.getHasTagEvidences() == 0) {
            photoContainer.setVisibility(View.GONE);
            signatureContainer.setVisibility(View.GONE);
            barcodeContainer.setVisibility(View.GONE);
            qrcodeContainer.setVisibility(View.GONE);
            tagContainer.setVisibility(View.GONE);

            // The placeholder is built in code: a full-size RelativeLayout holding one dash
            // TextView.
            RelativeLayout relativeLayout = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            relativeLayout.setLayoutParams(layoutParams);

            TextView textView = createATextView();
            relativeLayout.addView(textView);
            noEvidencesContainer.addView(relativeLayout);
        } else {
            // Shown when items exist or are required, as collected over required. With 2 photos
            // and 3 required the text is 2/3 in colorPrimary, because 2 is less than 3. With 3/3
            // or 4/3 it uses the dark text colour. One photo with no requirement shows 1/0 in the
            // dark colour.
            if (photoEvidencesCount > 0 || task.getHasPhotosEvidences() > 0) {
                photoContainer.setVisibility(View.VISIBLE);
                String photoText = photoEvidencesCount + "/" + task.getHasPhotosEvidences();
                if (photoEvidencesCount < task.getHasPhotosEvidences()) {
                    photoNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                } else {
                    photoNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
                }
                photoNumber.setText(photoText);
            } else {
                photoContainer.setVisibility(View.GONE);
            }

            // Same rule as the photo row, applied to signatures; the barcode, QR code and tag rows
            // below repeat it.
            if (signatureEvidencesCount > 0 || task.getHasSignatureEvidences() > 0) {
                signatureContainer.setVisibility(View.VISIBLE);
                String signatureText = signatureEvidencesCount + "/" + task.getHasSignatureEvidences();
                if (signatureEvidencesCount < task.getHasSignatureEvidences()) {
                    signatureNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                } else {
                    signatureNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
                }
                signatureNumber.setText(signatureText);
            } else {
                signatureContainer.setVisibility(View.GONE);
            }

            if (barcodeEvidencesCount > 0 || task.getHasBarcodeEvidences() > 0) {
                barcodeContainer.setVisibility(View.VISIBLE);
                String barcodeText = barcodeEvidencesCount + "/" + task.getHasBarcodeEvidences();
                if (barcodeEvidencesCount < task.getHasBarcodeEvidences()) {
                    barcodeNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                } else {
                    barcodeNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
                }
                barcodeNumber.setText(barcodeText);
            } else {
                barcodeContainer.setVisibility(View.GONE);
            }

            if (qrcodeEvidencesCount > 0 || task.getHasQRCodeEvidences() > 0) {
                qrcodeContainer.setVisibility(View.VISIBLE);
                String qrcodeText = qrcodeEvidencesCount + "/" + task.getHasQRCodeEvidences();
                if (qrcodeEvidencesCount < task.getHasQRCodeEvidences()) {
                    qrcodeNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                } else {
                    qrcodeNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
                }
                qrcodeNumber.setText(qrcodeText);
            } else {
                qrcodeContainer.setVisibility(View.GONE);
            }

            if (tagEvidencesCount > 0 || task.getHasTagEvidences() > 0) {
                tagContainer.setVisibility(View.VISIBLE);
                String tagText = tagEvidencesCount + "/" + task.getHasTagEvidences();
                if (tagEvidencesCount < task.getHasTagEvidences()) {
                    tagNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                } else {
                    tagNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
                }
                tagNumber.setText(tagText);
            } else {
                tagContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the dash placeholder: wrap-content sized, with 10 pixel right and bottom margins, and
     * 18sp text in the dark task colour.
     */
    private TextView createATextView() {
        TextView textView = new TextView(getActivity());
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // left, top, right, bottom
        relativeParams.setMargins(0, 0, 10, 10);
        relativeParams.addRule(RelativeLayout.ALIGN_LEFT);

        textView.setLayoutParams(relativeParams);
        textView.setText("-");
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
        textView.setTextSize(18);
        return textView;
    }

}
