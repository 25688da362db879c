/*
 * Shows a list of five evidence kinds for one task (photo, signature, barcode, QR code, NFC tag)
 * and starts the matching capture flow when a row is tapped. Each flow first checks runtime
 * permissions or NFC state, then launches a capture activity with startActivityForResult, and
 * onActivityResult routes the result by request code. Photos are written to a temporary file whose
 * path is kept in a field, resized and re-encoded, and handed to AddEvidenceActivity. Scanned
 * codes and NFC tags are posted to the server and also stored locally, whether or not the post
 * succeeds. The activity finishes once a flow completes or is cancelled.
 */
package com.zalrafen.driviantasks.tasks;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.ReadNFCActivity;
import com.zalrafen.driviantasks.activities.SignaturePadActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.tasks.barcode.ContinuousCaptureActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddTaskEvidenceActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. onActivityResult matches 0, 1 and 6 from this
     * group, while the NFC reader and the evidence detail screen use the literal codes 102 and
     * 100.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_SIGNATURE_CAPTURE = 1;
    private static final int REQUEST_BARCODE_CAPTURE = 2;
    private static final int REQUEST_QRCODE_CAPTURE = 3;
    private static final int REQUEST_NFC_CAPTURE = 4;
    /**
     * Permission request codes passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 2222;
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 3333;
    private static final int REQUEST_READ_STORAGE_PERMISSION_CODE = 4444;
    /**
     * Used when the camera is requested for barcode or QR scanning. A grant under this code starts
     * nothing, so the user must tap the row again.
     */
    private static final int REQUEST_CAMERA_PERMISSION_CODEQR = 5555;
    /**
     * Result code for ContinuousCaptureActivity. It is matched in onActivityResult only when the
     * result also carries a "code" extra.
     */
    private static final int REQUEST_CODE = 6;

    @BindView(R.id.list)
    ListView list;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Loaded once in initialize. Its resource URI and server id are sent with every kind of
     * evidence.
     */
    private Task task;
    /**
     * Shared between starting a capture and handling its result. createImageFile and
     * dispatchTakeSignatureIntent set it, and savePhotoEvidence reads the file here and overwrites
     * it.
     */
    private String path;
    private Context context;

    private MyCustomAdapter mAdapter;

    /**
     * Always scales the width to exactly 2048 pixels and derives the height from the aspect ratio.
     * For example, 4000x3000 gives a ratio of 1.333 and a height of 2048 / 1.333 = 1536. A
     * 1000x2000 image gives a ratio of 0.5 and becomes 2048x4096, so smaller images are enlarged.
     */
    private static Bitmap resize(@NonNull Bitmap image) {

        int maxWidth = 2048;
        float ratioBitmap = (float) image.getWidth() / (float) image.getHeight();

        // Width is always scaled to maxWidth, height follows the aspect ratio
        int finalHeight = (int) ((float) maxWidth / ratioBitmap);
        image = Bitmap.createScaledBitmap(image, maxWidth, finalHeight, true);
        return image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);

        ButterKnife.bind(this);

        context = this;

        // The adapter must be filled before initialize attaches it to the list. Each added item
        // triggers notifyDataSetChanged.
        mAdapter = new MyCustomAdapter();

        // Placeholder items; the shown titles come from evidence_type_array.
        for (int i = 0; i < 5; i++) {
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated in this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.evidences);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        // Throws if the activity was started without extras. If the extras are present but have no
        // "taskID", getInt returns 0.
        int taskID = Objects.requireNonNull(getIntent().getExtras()).getInt("taskID");
        Utils.initDB(this);
        task = Task.getTaskByID(taskID);
        createListView();
    }

    private void createListView() {
        list.setAdapter(mAdapter);

        // Row positions map to evidence kinds in the order of evidence_type_array, which getView
        // uses for the titles, so reordering that array changes what each case launches.
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0: // Photo
                    AnalyticsEvents.getInstance(context).logEvent("add_photo_evidence", null);
                    // The && short-circuits: if write access is missing, read access is not
                    // checked or requested on this tap. A grant only closes the prompt, so the
                    // user taps Photo again to continue.
                    if (hasWriteStoragePermission() && hasReadStoragePermission())
                        hasCameraPermission();
                    break;
                case 1: // Signature
                    AnalyticsEvents.getInstance(context).logEvent("add_signature_evidence", null);
                    if (hasWriteStoragePermission() && hasReadStoragePermission())
                        dispatchTakeSignatureIntent();
                    break;
                case 2: // Barcode
                    AnalyticsEvents.getInstance(context).logEvent("add_barcode_evidence", null);
                    dispatchScanBarcodeIntent("2");
                    break;
                case 3: // QR Code
                    AnalyticsEvents.getInstance(context).logEvent("add_qrcode_evidence", null);
                    dispatchScanBarcodeIntent("3");
                    break;
                case 4: //NFC Code
                    AnalyticsEvents.getInstance(context).logEvent("add_tag_evidence", null);
                    dispatchScanNFCIntent();
                    break;
            }
        });
    }

    private static List<String> list(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    private void showCameraDeniedDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.camera_not_enabled_title)
                .content(R.string.camera_not_enabled_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION_CODEQR:
                // Handles a camera denial for scanning. A grant falls through and does nothing
                // more.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showCameraDeniedDialog();
                }
                break;
            case REQUEST_CAMERA_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                } else {
                    showCameraDeniedDialog();
                }
                break;
            case REQUEST_STORAGE_PERMISSION_CODE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showStorageDeniedDialog();
                }
                break;
        }
    }

    /**
     * Despite its name, this returns nothing and acts on the result. With the permission it opens
     * the camera. Without it, it shows the denied dialog when Android asks for a rationale, and
     * otherwise requests the permission, whose grant is then handled in
     * onRequestPermissionsResult.
     */
    private void hasCameraPermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraDeniedDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
            }
        } else {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Returns true only when the permission is already held. Otherwise it either shows the storage
     * dialog (when a rationale is due) or starts a request, and returns false either way, so the
     * caller stops for this tap.
     */
    private boolean hasReadStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStorageDeniedDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE_PERMISSION_CODE);
            }
            return false;
        }

        return true;
    }

    /**
     * Same pattern as hasReadStoragePermission, with its own request code. A denial under that
     * code shows the storage dialog from onRequestPermissionsResult.
     */
    private boolean hasWriteStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStorageDeniedDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION_CODE);
            }
            return false;
        }

        return true;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing when no installed app handles ACTION_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                Log.e("Error: ", e.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws. The camera app writes the full-size photo to this URI rather than
                // returning it in the result Intent.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.zalrafen.driviantasksctt.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external storage. It needs no extra permission on newer Android versions.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the captured photo can be processed afterwards
        path = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakeSignatureIntent() {
        Date date = new Date();
        // Epoch milliseconds as plain digits, used as a file name with no extension.
        String timeStamp = String.format(Locale.getDefault(), "%d", date.getTime());
        Intent takeSignatureIntent = new Intent(context, SignaturePadActivity.class);
        path = String.format("%s/%s", Environment.getExternalStorageDirectory(), timeStamp);
        takeSignatureIntent.putExtra("path", path);
        takeSignatureIntent.putExtra("task", task.getResourceUri());
        // When the signature screen returns RESULT_OK, this activity only finishes, so no evidence
        // is saved here for signatures.
        startActivityForResult(takeSignatureIntent, REQUEST_SIGNATURE_CAPTURE);
    }

    private void dispatchScanBarcodeIntent(String type) {
        // Unlike the photo flow, scanning checks only the camera permission and ignores storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraDeniedDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODEQR);
            }
            return;
        }
        Intent intent = new Intent(AddTaskEvidenceActivity.this, ContinuousCaptureActivity.class);
        intent.putExtra("type", type);
        // The scanner receives the server id while the other flows send the resource URI. The type
        // is "2" for barcode or "3" for QR code, matching the codes from getCodeEvidenceType.
        intent.putExtra("taskId", task.getServerId());
        // ContinuousCaptureActivity posts each code it reads itself; its result comes back under
        // REQUEST_CODE, not the IntentIntegrator code, so this screen then only finishes.
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void dispatchScanNFCIntent() {
        // Three outcomes: NFC present and on opens the reader under code 102, present but off
        // prompts the user to enable it, and absent shows that the device has no NFC.
        if (NFCUtils.checkIfNFCIsAvailable(context) && NFCUtils.checkIfNFCIsEnabled(context)) {
            Intent intent = new Intent(context, ReadNFCActivity.class);
            startActivityForResult(intent, 102);
        } else if (NFCUtils.checkIfNFCIsAvailable(context)) {
            NFCUtils.showEnableNFCDialog(context);
        } else {
            NFCUtils.showUnavailableNFCDialog(context);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            savePhotoEvidence();
        } else if (requestCode == REQUEST_SIGNATURE_CAPTURE && resultCode == Activity.RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null && data.getStringExtra("code") != null) {
            // After a successful continuous scan that returned a code, this runs the same storage
            // and camera checks as the Photo row, which may open the camera for a photo.
            if (hasWriteStoragePermission() && hasReadStoragePermission())
                hasCameraPermission();

        } else if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // parseActivityResult returns null when the scan result cannot be read. In that case a
            // toast is shown and the screen finishes.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanningResult != null) {
                String type = getCodeEvidenceType(scanningResult.getFormatName());
                // Counters are decremented on both the in-memory task and a freshly loaded copy,
                // and only the copy is saved. The decrement happens before the post, whatever the
                // post's outcome.
                Task tmpTask = Task.getTaskByID(task.getServerId());
                if (type.equals("3")) {
                    task.decrementLeftQRCodeEvidences();
                    tmpTask.decrementLeftQRCodeEvidences();
                    tmpTask.save();
                } else {
                    task.decrementLeftBarcodeEvidences();
                    tmpTask.decrementLeftBarcodeEvidences();
                    tmpTask.save();

                }
                APIService.getInstance(this.context)
                        .postEvidence(task.getResourceUri(),
                                type,
                                scanningResult.getContents(),
                                new Callback<Evidence>() {
                                    @Override
                                    public void success(Evidence evidence, Response response) {
                                        evidence.save();
                                        finish();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        Evidence evidence = new Evidence();
                                        evidence.setTask(task.getResourceUri());
                                        evidence.setType(type);
                                        evidence.setCode(scanningResult.getContents());
                                        evidence.setOrganization(User.getCurrentUser(context).getOrganization());
                                        evidence.save();
                                        finish();
                                    }
                                });
            } else {
                Toast.makeText(context, context.getString(R.string.code_not_read), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // Requires ReadNFCActivity to return a non-null Intent for RESULT_OK, since data is
            // used here without a null check.
            final String code = data.getStringExtra("code");
            // "4" is the NFC tag type, alongside "2" for barcode and "3" for QR code.
            final String nfcCode = "4";
            Task tagTask = Task.getTaskByID(task.getServerId());
            tagTask.decrementLeftTagEvidences();
            tagTask.save();
            APIService.getInstance(this.context)
                    .postEvidence(task.getResourceUri(),
                            nfcCode,
                            code,
                            new Callback<Evidence>() {
                                @Override
                                public void success(Evidence evidence, Response response) {
                                    evidence.save();
                                    finish();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Evidence evidence = new Evidence();
                                    evidence.setTask(task.getResourceUri());
                                    evidence.setType(nfcCode);
                                    evidence.setCode(code);
                                    evidence.setOrganization(User.getCurrentUser(context).getOrganization());
                                    evidence.save();
                                    finish();
                                }

                            });
        } else {
            finish();
        }

    }

    private String getCodeEvidenceType(String formatName) {
        // Any format other than "QR_CODE" is treated as a barcode. For example, EAN_13 maps to
        // "2". A null format name would throw here.
        if (formatName.equals("QR_CODE"))
            return "3";
        return "2";
    }

    private void savePhotoEvidence() {
        // The orientation tag is read before re-encoding because Bitmap.compress writes a JPEG
        // with no EXIF data. The tag is copied back afterwards so the photo keeps its rotation.
        String orientation = null;
        try {
            ExifInterface ei = new ExifInterface(path);
            orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (Exception ignored) {
        }

        // If decoding fails, the file is left untouched but the AddEvidenceActivity step below
        // still runs with the same path.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            Bitmap resized = resize(bitmap);
            File imageFile = new File(path);
            try {
                // Overwrites the camera's file in place with the resized image at JPEG quality
                // 100. Any exception is swallowed, and the stream is then not closed.
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                resized.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                bitmap.recycle();
                resized.recycle();
            } catch (Exception ignored) {
            }

            if (orientation != null) {
                try {
                    ExifInterface ei = new ExifInterface(path);
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                    ei.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent addEvidenceIntent = new Intent(context, AddEvidenceActivity.class);
        addEvidenceIntent.putExtra("path", path);
        addEvidenceIntent.putExtra("task", task.getResourceUri());
        // Its result returns under code 100, which onActivityResult sends to the final else, so
        // this screen finishes after the detail screen closes.
        startActivityForResult(addEvidenceIntent, 100);
    }

    /**
     * Caches the row's views in the convertView tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView textView;
        RadioButton radioButton;
    }

    private class MyCustomAdapter extends BaseAdapter {
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
        /**
         * Holds only the placeholder strings. Their count decides the number of rows, but getView
         * takes each title from a resource array.
         */
        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Reports two view types, but every row is built from the same layout.
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                holder.textView = convertView.findViewById(R.id.expenseTypeName);
                holder.radioButton = convertView.findViewById(R.id.radioButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Indexes the resource array by row position, so the array needs at least as many
            // entries as mData (five here) or this throws.
            holder.textView.setText(getResources().getStringArray(R.array.evidence_type_array)[position]);
            // The shared row layout has a radio button that this list hides.
            holder.radioButton.setVisibility(View.GONE);

            return convertView;
        }
    }
}
