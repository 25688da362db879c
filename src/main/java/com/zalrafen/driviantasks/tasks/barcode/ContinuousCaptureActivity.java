/*
 * Runs a camera scanner that keeps decoding codes for one task and records each new code as
 * evidence. onCreate reads the "type" and "taskId" extras, limits the decoder to QR or linear
 * barcode formats depending on type, and starts continuous decoding into callback. Each decoded
 * result is filtered against the last accepted text and the stored evidence. saveCode then checks
 * it against cargo identifiers for one task group, decrements the task's remaining counters and
 * posts the code, saving it locally when the post fails. The View handlers pause, resume, trigger
 * a single scan or close with RESULT_OK.
 */
package com.zalrafen.driviantasks.tasks.barcode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContinuousCaptureActivity extends Activity
{
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * The last accepted text. Only an immediate repeat of the same code is skipped here, while
     * older duplicates are caught by hasEvidence.
     */
    private String lastText;
    private int taskId;
    private Task task;
    /**
     * The evidence type from the intent. "3" selects QR codes, and any other value selects barcode
     * formats.
     */
    private String type;

    private BarcodeCallback callback = new BarcodeCallback()
    {
        @Override
        public void barcodeResult(BarcodeResult result)
        {
            // Ignores null text, the same text as the previous accepted scan, and any text exactly
            // 8 characters long.
            if(result.getText() == null || result.getText().equals(lastText) ||
                    result.getText().length()==8)
                return;

            Log.e("Format", result.getBarcodeFormat().name());
            lastText = result.getText();
            barcodeView.setStatusText(result.getText());

            beepManager.playBeepSoundAndVibrate();

            // Show preview of scanned barcode
            ImageView imageView = findViewById(R.id.barcodePreview);
            // The preview shows the captured frame with the detected result points drawn in
            // yellow.
            imageView.setImageBitmap(result.getBitmapWithResultPoints(Color.YELLOW));

            if(!hasEvidence(result.getText())){
                saveCode(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Check if there is already a barcode evidence recorded with this code
     */
    private boolean hasEvidence(String text){
        // Walks all evidence of this task's resource URI. It counts as a match only for type "2"
        // records whose non-null code equals text.
        Iterator<Evidence> iterator = Evidence.getEvidenceByTask(this.task.getResourceUri());
        while(iterator.hasNext()){
            Evidence evidence = iterator.next();
            if(evidence.getCode() != null && evidence.getType().equals("2")
                    && evidence.getCode().equals(text))
                return true;
        }
        return false;
    }

    /**
     * Save code in evidences
     */
    private void saveCode(final String text){
        // hasCode starts true, so tasks outside the checked group name accept any code.
        boolean hasCode = true;
        Task current = Task.getTaskByID(this.taskId);
        if(current != null && current.getGroupName() != null && current.getGroupName().equals("CONTINENTE ONLINE")){
            // For a pickup, the code is accepted only if it contains the key part of some linked
            // delivery's cargo identifier. With no linked deliveries it is rejected.
            if(current.isPickup()){
                hasCode = false;
                Log.e("Pickup", "Pickup");
                List<Task> linked = Task.getLinkedDeliveries(this.taskId);
                Log.e("Deliveries: ", ""+linked.size());
                for(Task d: linked){
                    if(d.getCargoIdentifier() != null && d.getCargoIdentifier().length() > 0){
                        // For example, "AB-123-X" becomes "AB_123_X", which splits into
                        // ["AB","123","X"]. Since there is more than one part, split[1] = "123"
                        // must appear in text. An identifier with no dash or underscore uses the
                        // whole string.
                        String split[] = d.getCargoIdentifier().replace("-", "_").split("_");
                        if(text.contains(split.length > 1? split[split.length-2] : split[0])) {
                            hasCode = true;
                            break;
                        }
                    }
                }
            }
            else if(current.getCargoIdentifier() != null && current.getCargoIdentifier().length() > 0){
                String split[] = current.getCargoIdentifier().replace("-", "_").split("_");
                if(!text.contains(split.length > 1? split[split.length-2] : split[0]))
                    hasCode = false;
            }
        }

        if(hasCode){
            // Both the task loaded in onCreate and the fresh lookup are decremented, but only
            // current is saved here.
            if(type.equals("3")) {
                this.task.decrementLeftQRCodeEvidences();
                current.decrementLeftQRCodeEvidences();
            }
            else{
                this.task.decrementLeftBarcodeEvidences();
                current.decrementLeftBarcodeEvidences();
            }
            current.save();
            // On success, the evidence returned by the server is saved. On failure, a local
            // Evidence is built with the task URI, type, code and organization and saved instead.
            APIService.getInstance(this).postEvidence(this.task.getResourceUri(), type, text, new Callback<Evidence>() {
                @Override
                public void success(Evidence evidence, Response response) {
                    evidence.save();
                }

                @Override
                public void failure(RetrofitError error) {
                    Evidence e = new Evidence();
                    e.setTask(ContinuousCaptureActivity.this.task.getResourceUri());
                    e.setType(type);
                    e.setCode(text);
                    e.setOrganization(User.getCurrentUser(ContinuousCaptureActivity.this).getOrganization());
                    e.save();
                }
            });
        }
        else{
            // A rejected code is neither counted nor saved. The user only sees a dialog saying the
            // scan does not belong to this task.
            new MaterialDialog.Builder(this)
                    .title(R.string.barcode)
                    .content("Esta picagem não faz parte desta tarefa!")
                    .positiveText(R.string.ok)
                    .theme(Theme.LIGHT)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_continuous_capture);

        // getExtras() must be non-null and carry "type", otherwise this line or later type
        // comparisons throw.
        this.type = getIntent().getExtras().getString("type");
        this.taskId = getIntent().getExtras().getInt("taskId");
        this.task = Task.getTaskByID(this.taskId);
        
        barcodeView = (DecoratedBarcodeView)findViewById(R.id.barcode_scanner);
        List<BarcodeFormat> barcodeFormats = new ArrayList<>();
        // Type "3" decodes only QR codes. Every other type decodes CODE_128 and CODE_39.
        if(type.equals("3"))
            barcodeFormats.add(BarcodeFormat.QR_CODE);
        else {
            barcodeFormats.add(BarcodeFormat.CODE_128);
            barcodeFormats.add(BarcodeFormat.CODE_39);
        }
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(barcodeFormats));
        // Keeps delivering results to callback for each decoded frame until the view is paused.
        barcodeView.decodeContinuous(callback);

        beepManager = new BeepManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while the activity is in the foreground, since onPause pauses it
        // again.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    public void pause(View view)
    {
        barcodeView.pause();
    }

    public void close(View view){
        // Closes with RESULT_OK and no data, because every scanned code has already been stored or
        // posted.
        setResult(RESULT_OK);
        finish();
    }

    public void resume(View view)
    {
        barcodeView.resume();
    }

    public void triggerScan(View view)
    {
        // A single-shot decode goes through the same callback, so the same duplicate and
        // validation rules apply.
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key event first, and default handling runs only if it does not
        // consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
