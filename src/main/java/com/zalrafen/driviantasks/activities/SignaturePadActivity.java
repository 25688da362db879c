/*
 * Takes a drawn signature, writes it as a JPEG to the file named by the intent's "path" extra, and
 * uploads it as evidence for the task in the "task" extra. The save and clear buttons are enabled
 * only while the pad holds a drawing. Whether the upload succeeds or fails, a local Evidence
 * record is saved, the task's count of remaining signature evidences is decremented, and the
 * activity finishes with RESULT_OK and the local path. The caller therefore sees the same outcome
 * either way.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SignaturePadActivity extends AppCompatActivity {

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_pad);
        context = this;
        mSignaturePad = findViewById(R.id.signature_pad);
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = findViewById(R.id.clear_button);
        mSaveButton = findViewById(R.id.save_button);

        mClearButton.setOnClickListener(view -> mSignaturePad.clear());

        mSaveButton.setOnClickListener(view -> addSignatureToGallery(mSignaturePad.getSignatureBitmap()));
    }

    private void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG has no alpha channel, so the signature is drawn over a same-sized bitmap filled
        // with white before compressing at quality 80.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    private boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The caller chooses the target file; FileOutputStream overwrites any file already at
            // that path.
            File photo = new File(getIntent().getStringExtra("path"));
            saveBitmapToJPG(signature, photo);
            // Asking the media scanner to scan the file makes it show up in gallery apps.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photo);
            mediaScanIntent.setData(contentUri);
            SignaturePadActivity.this.sendBroadcast(mediaScanIntent);
            // true means only that the file was written; the upload result arrives later through
            // the callback, after this method has returned.
            result = true;

            TypedFile typedFile = new TypedFile("image/*", photo);
            String task = getIntent().getStringExtra("task");

            MaterialDialog spinnerDialog = Utils.createProgressDialog(this);
            // The failure branch saves the same task, type "1" and empty code on a locally built
            // Evidence, so the signature is kept even when it does not reach the server.
            APIService.getInstance(context).postEvidence(task, typedFile, "1", "", "", new Callback<Evidence>() {
                @Override
                public void success(Evidence resEvidence, Response response) {
                    // The server's record is stored locally with the file path, which the caller
                    // gets back as localPath.
                    resEvidence.setLocalPath(getIntent().getStringExtra("path"));
                    resEvidence.save();
                    Utils.dismissProgressDialog(spinnerDialog);
                    Task mTask = Task.getTaskByResourceUri(task);
                    // Decremented here and in the failure branch, so each saved signature counts
                    // once whichever way the upload ends.
                    mTask.decrementLeftSignatureEvidences();
                    mTask.save();
                    Intent result = new Intent();
                    result.putExtra("localPath", resEvidence.getLocalPath());
                    SignaturePadActivity.this.setResult(RESULT_OK, result);
                    SignaturePadActivity.this.finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    Evidence resEvidence = new Evidence();
                    String task = getIntent().getStringExtra("task");
                    resEvidence.setTask(task);
                    resEvidence.setType("1");
                    resEvidence.setCode("");
                    resEvidence.setLocalPath(getIntent().getStringExtra("path"));
                    resEvidence.setOrganization(User.getCurrentUser(context).getOrganization());
                    resEvidence.save();
                    Task mTask = Task.getTaskByResourceUri(task);
                    mTask.decrementLeftSignatureEvidences();
                    mTask.save();
                    Log.e("LeftPhotos: ", mTask.getLeftPhotosEvidences() + "");
                    Utils.dismissProgressDialog(spinnerDialog);
                    Intent result = new Intent();
                    result.putExtra("localPath", resEvidence.getLocalPath());
                    SignaturePadActivity.this.setResult(RESULT_OK, result);
                    SignaturePadActivity.this.finish();
                }
            });

        } catch (IOException e) {
            // A failed write leaves result false and starts no upload; the activity stays open.
            e.printStackTrace();
        }
        return result;
    }
}
