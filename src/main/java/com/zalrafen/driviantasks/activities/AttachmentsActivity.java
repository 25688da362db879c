/*
 * Edits a list of attachments handed in through the "attachments" and "attachmentsPaths" extras.
 * The two lists are parallel: entry i of one names the file at entry i of the other. Adding
 * appends to both, and removing takes the same index from both. The toolbar add action checks
 * read-storage permission and opens a single-file picker, and onActivityResult appends the picked
 * file when it is under the size limit. Tapping a row opens a popup that removes it, and the save
 * button returns both lists as the result.
 */
package com.zalrafen.driviantasks.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.attachments.Attachment;

import de.hdodenhof.circleimageview.CircleImageView;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AttachmentsActivity extends AppCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    private Context context;
    private AttachmentsArrayAdapter adapter;
    /**
     * Both lists come from the caller; removal and the adapter rely on them being present and of
     * equal length.
     */
    private ArrayList<Attachment> attachmentsList;
    private ArrayList<String> attachmentsPaths;

    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private final int REQUEST_TASK_ATTACHMENT_CODE = 1;
    private static final int REQUEST_READ_STORAGE_PERMISSION_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);
        ButterKnife.bind(this);
        context = this;
        initialize();
    }

    void initialize() {

        toolbar.setTitle(R.string.attachments);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_attachments);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                // Without permission this only asks for it or shows the denied dialog; picking
                // then starts from onRequestPermissionsResult once the permission is granted.
                if (hasReadStoragePermission())
                    pickFile();
            }
            return true;
        });

        attachmentsList = (ArrayList<Attachment>) getIntent().getSerializableExtra("attachments");
        attachmentsPaths = getIntent().getStringArrayListExtra("attachmentsPaths");

        createListView();
    }

    @OnClick({R.id.buttonSave})
    void saveButton() {
        Intent intent = new Intent();
        // Both lists go back under the same keys they arrived with, so the caller reads them the
        // same way it sent them.
        intent.putExtra("attachments", attachmentsList);
        intent.putStringArrayListExtra("attachmentsPaths", attachmentsPaths);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void createListView() {
        adapter = new AttachmentsArrayAdapter(this, attachmentsList);
        listView.setAdapter(adapter);
        // Every popup item removes the row, and each removal rebuilds the adapter from the changed
        // lists.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            PopupMenu menu = new PopupMenu(context, view);
            menu.getMenuInflater().inflate(R.menu.menu_list_attachments, menu.getMenu());
            menu.setOnMenuItemClickListener(item -> {
                // Removing the same position from both lists keeps paths and attachments aligned.
                attachmentsList.remove(position);
                attachmentsPaths.remove(position);
                createListView();
                return true;
            });
            menu.show();
        });
    }

    private void pickFile() {
        String[] imageExtensions = new String[]{".jpeg", ".jpg", ".png", ".bmp", ".tiff", ".gif"};
        String[] documentExtensions = new String[]{".ppt", ".pptx", ".xls", ".xlsx", ".doc", ".docx", ".dot", ".dotx", ".csv", ".txt"};

        // Picks one file at a time. The picker's own document tab is off and is replaced by two
        // groups filtered by the extensions above.
        FilePickerBuilder.getInstance().setMaxCount(1)
                .setActivityTheme(R.style.LibAppTheme)
                .enableDocSupport(false)
                .addFileSupport(getResources().getString(R.string.documents), documentExtensions)
                .addFileSupport(getResources().getString(R.string.images), imageExtensions)
                .pickFile(this, REQUEST_TASK_ATTACHMENT_CODE);
    }

    private boolean hasReadStoragePermission() {
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the dialog appears instead of
            // a new request. The method returns false either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStorageDeniedDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE_PERMISSION_CODE);
            }

            return false;
        }

        return true;
    }

    private void showStorageDeniedDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.storage_not_enabled_title)
                .content(R.string.storage_not_enabled_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_STORAGE_PERMISSION_CODE:
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFile();

                } else
                    showStorageDeniedDialog();

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TASK_ATTACHMENT_CODE && resultCode == Activity.RESULT_OK) {
            // The picker returns paths under "SELECTED_DOCS"; only the first is sized, since the
            // picker is limited to one file.
            File file = new File(data.getStringArrayListExtra("SELECTED_DOCS").get(0));
            // Integer division gives whole KB: 5,000,000 bytes is 4882 KB and is accepted, while
            // 12,000,000 bytes is 11718 KB and gets the too-large dialog.
            long fileSizeInKB = file.length() / 1024;
            String fileSizeString = String.valueOf(fileSizeInKB);
            if (Integer.parseInt(fileSizeString) < 10000) {
                attachmentsPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                Attachment a = new Attachment();
                // The name is the path after its last '/':
                // "/storage/emulated/0/Download/report.pdf" gives "report.pdf", also used as the
                // original name.
                a.setName(attachmentsPaths.get(attachmentsPaths.size() - 1).substring(attachmentsPaths.get(attachmentsPaths.size() - 1).lastIndexOf('/') + 1));
                a.setOriginalName(a.getName());
                attachmentsList.add(a);
                createListView();
            } else Utils.showErrorDialog(context, R.string.attachments, R.string.attachment_to_large);
        }
    }


    /**
     * Stored as the row's tag so a recycled row finds its views without searching again.
     */
    static class ViewHolder {
        private TextView attachmentName;
        private CircleImageView attachmentImage;
    }

    class AttachmentsArrayAdapter extends ArrayAdapter<Attachment> {
        private final Context context;

        AttachmentsArrayAdapter(Context context, List<Attachment> values) {
            super(context, R.layout.adapter_attachments_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AttachmentsActivity.ViewHolder holder;
            Attachment item = getItem(position);
            View rowView = convertView;

            // A new row is inflated and tagged only when there is no recycled view. Otherwise the
            // holder comes back from the tag.
            if (rowView == null) {
                holder = new AttachmentsActivity.ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_attachments_list, parent, false);
                holder.attachmentName = rowView.findViewById(R.id.attachmentName);
                holder.attachmentImage = rowView.findViewById(R.id.attachmentImage);
                rowView.setTag(holder);
            } else holder = (AttachmentsActivity.ViewHolder) rowView.getTag();

            // A non-empty description is shown in place of the original file name.
            if (Objects.requireNonNull(item).getDescription() != null && item.getDescription().length() > 0)
                holder.attachmentName.setText(item.getDescription());
            else
                holder.attachmentName.setText(item.getOriginalName());

            // The icon depends on the stored name's extension, so .gif, .tiff and the document
            // types get the generic placeholder.
            if (item.getName().endsWith(".pdf")) {
                holder.attachmentImage.setImageResource(R.drawable.attachment_pdf_placeholder);
            } else if (item.getName().endsWith(".png") || item.getName().endsWith(".jpeg") || item.getName().endsWith(".jpg") || item.getName().endsWith(".bmp")) {
                holder.attachmentImage.setImageResource(R.drawable.attchment_image_placeholder);
            } else
                holder.attachmentImage.setImageResource(R.drawable.attachment_placeholder);
            return rowView;
        }
    }
}
