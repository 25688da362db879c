/*
 * Adds each kind of evidence to one task from its evidence list: a camera photo, drawn signatures,
 * scanned barcodes and QR codes, and NFC tags. It checks what the server's evidences collection
 * receives and how many of each kind the local task still lacks. Each test opens the list and the
 * add screen with inherited helpers, taps a row by its position constant, builds the screen the
 * started intent names, drives it and hands its result back with returnResult. The phone is set up
 * through Robolectric shadows, and the last test stops the server to expect the tag kept locally.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.SourceData;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.activities.ReadNFCActivity;
import com.zalrafen.driviantasks.activities.SignaturePadActivity;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.tasks.barcode.ContinuousCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Job 31: each kind of evidence added from the task's evidence list, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddTaskEvidenceActivityTest extends EvidenceTestBase {

    /**
     * Row positions in the add-evidence list; the same numbers, as strings, are the evidence types
     * in the server's type field and in the local Evidence.
     */
    private static final int PHOTO = 0, SIGNATURE = 1, BARCODE = 2, QR_CODE = 3, NFC = 4;

    @Before
    public void setUpPhone() {
        // Robolectric denies permissions until they are granted, so these are granted before every
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // NfcAdapter reads the feature once; whether the chip is there is ShadowNfcAdapter's to say.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The scanner's beep sound, for Robolectric's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Test
    public void photoFromTheCameraIsUploaded() throws Exception {
        // Robolectric's package manager has no app for ACTION_IMAGE_CAPTURE, so one is registered
        // with a filter that has the DEFAULT category, which an implicit intent needs in order to
        // resolve.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, filter);
        AddTaskEvidenceActivity add = openAddEvidence(openEvidenceList());

        Intent capture = clickRow(add, R.id.list, PHOTO);
        // The camera app writes its picture where the intent asks.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The picture goes to the URI given in EXTRA_OUTPUT, so the result sent back below needs
        // no data intent.
        try (OutputStream out = context.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Receiving the camera result makes the add screen start AddEvidenceActivity, whose intent
        // is taken next.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, null);
        Intent send = shadowOf(add).getNextStartedActivity();
        AddEvidenceActivity photo = Robolectric.buildActivity(AddEvidenceActivity.class, send).setup().get();
        photo.findViewById(R.id.sendButton).performClick();
        waitFor(photo::isFinishing);
        returnResult(add, send, photo);

        assertTrue(add.isFinishing());
        // Index 1 because the new photo is the second type 0 row for this task, after one already
        // on the server.
        Map<String, Object> uploaded = serverEvidences("0").get(1);
        assertTrue(String.valueOf(uploaded.get("url_authorization")).contains("/media/"));
        // The local Evidence found by the server's resource_uri must point at the file path the
        // add screen handed on.
        assertEquals(send.getStringExtra("path"), Evidence.getEvidenceByResourceURI((String) uploaded.get("resource_uri")).getLocalPath());
        assertEquals(0, Task.getTaskByID(TASK).getLeftPhotosEvidences());
    }

    @Test
    public void signaturesAreDrawnAndUploaded() {
        TaskEvidencesList list = openEvidenceList();
        // Two signatures in turn: left goes 1 then 0, so after each pass the server holds 2 - left
        // signatures (1, then 2) and the task still lacks left of them.
        for (int left = 1; left >= 0; left--) {
            AddTaskEvidenceActivity add = openAddEvidence(list);
            Intent pad = clickRow(add, R.id.list, SIGNATURE);
            SignaturePadActivity signature = Robolectric.buildActivity(SignaturePadActivity.class, pad).setup().get();
            sign(signature.findViewById(R.id.signature_pad));
            signature.findViewById(R.id.save_button).performClick();
            waitFor(signature::isFinishing);
            returnResult(add, pad, signature);

            assertTrue(add.isFinishing());
            assertEquals(2 - left, serverEvidences("1").size());
            assertEquals(left, Task.getTaskByID(TASK).getLeftSignatureEvidences());
        }
        assertEquals(2, Task.getTaskByID(TASK).getTaskSignatureEvidences().size());
    }

    @Test
    public void scannedBarcodeAndQrCodeArePostedButAnEightCharacterCodeIsNot() throws Exception {
        TaskEvidencesList list = openEvidenceList();
        AddTaskEvidenceActivity add = openAddEvidence(list);
        Intent scan = clickRow(add, R.id.list, BARCODE);
        ContinuousCaptureActivity scanner = Robolectric.buildActivity(ContinuousCaptureActivity.class, scan).setup().get();
        // Three reads give two rows: 12345678 is not posted, and the second read of 5601200000024
        // adds no third row; 5601200000017 in the expected list below is never read here, so it is
        // already on the server.
        read(scanner, "12345678", BarcodeFormat.CODE_128);
        read(scanner, "5601200000024", BarcodeFormat.CODE_128);
        read(scanner, "5601200000024", BarcodeFormat.CODE_128);
        waitFor(() -> serverEvidences("2").size() == 2);
        scanner.close(null);
        returnResult(add, scan, scanner);
        assertTrue(add.isFinishing());

        add = openAddEvidence(list);
        scan = clickRow(add, R.id.list, QR_CODE);
        scanner = Robolectric.buildActivity(ContinuousCaptureActivity.class, scan).setup().get();
        read(scanner, "https://example.com/parcels/1200", BarcodeFormat.QR_CODE);
        waitFor(() -> serverEvidences("3").size() == 1);

        assertEquals(List.of("5601200000017", "5601200000024"),
                serverEvidences("2").stream().map(e -> e.get("code")).collect(Collectors.toList()));
        assertEquals("https://example.com/parcels/1200", serverEvidences("3").get(0).get("code"));
        Task task = Task.getTaskByID(TASK);
        assertEquals(0, task.getLeftBarcodeEvidences());
        assertEquals(0, task.getLeftQRCodeEvidences());
    }

    @Test
    public void nfcTagIsReadAndPosted() {
        enableNfc(true);
        AddTaskEvidenceActivity add = openAddEvidence(openEvidenceList());
        readTag(add, "TAG-1200-B");
        waitFor(add::isFinishing);

        // Index 1 because the tag is the second type 4 row for this task, after one already there.
        assertEquals("TAG-1200-B", serverEvidences("4").get(1).get("code"));
        assertEquals(0, Task.getTaskByID(TASK).getLeftTagEvidences());
    }

    @Test
    public void nfcMissingOrSwitchedOffShowsItsDialog() {
        // With no NFC hardware the row starts nothing, so clickRow returns null and the
        // unavailable dialog shows; with hardware present but the adapter off, the disabled dialog
        // shows.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        AddTaskEvidenceActivity add = openAddEvidence(openEvidenceList());
        assertNull(clickRow(add, R.id.list, NFC));
        assertEquals(add.getString(R.string.nfc_unavailable_title), dialogTitle());

        enableNfc(false);
        assertNull(clickRow(add, R.id.list, NFC));
        assertEquals(add.getString(R.string.nfc_disabled_title), dialogTitle());
    }

    @Test
    public void evidenceReadWithTheServerDownIsKeptLocally() {
        enableNfc(true);
        AddTaskEvidenceActivity add = openAddEvidence(openEvidenceList());
        // Stopped after the add screen is open, so only the post of the evidence fails.
        server.stop();
        readTag(add, "TAG-1200-C");
        waitFor(add::isFinishing);

        // Evidence that never reached the server has no resource_uri; the query is limited to the
        // current user's organization.
        List<Evidence> kept = Evidence.find(Evidence.class, "resource_uri IS NULL AND organization = ?",
                User.getCurrentUser(context).getOrganization());
        assertEquals(1, kept.size());
        assertEquals("4", kept.get(0).getType());
        assertEquals("TAG-1200-C", kept.get(0).getCode());
        // The task's tag list grows to two and none is left to read, although nothing was posted.
        assertEquals(2, Task.getTaskByID(TASK).getTaskTagEvidences().size());
        assertEquals(0, Task.getTaskByID(TASK).getLeftTagEvidences());
    }

    /** The stand-in's evidence of task 1200 of one type, in the order posted. */
    private List<Map<String, Object>> serverEvidences(String type) {
        // Matches on the task URI ending in /tasks/<TASK>/ and on the type string; String.valueOf
        // keeps a row without a task from throwing.
        return server.collection("evidences").stream()
                .filter(e -> String.valueOf(e.get("task")).endsWith("/tasks/" + TASK + "/") && type.equals(e.get("type")))
                .collect(Collectors.toList());
    }

    private static void sign(View pad) {
        // All three events share the same down time and step 30 ms apart, making one stroke across
        // the pad from (40, 60) through (120, 110) to (200, 70).
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 120, 110, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 200, 70, 0));
    }

    /** Hands the scanner a decoded frame, as its camera view does. */
    private static void read(ContinuousCaptureActivity scanner, String code, BarcodeFormat format) throws Exception {
        // The callback field is private, so reflection reaches the handler that the camera view
        // would call.
        Field field = ContinuousCaptureActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        // An NV21 frame of 40×30 needs 40 × 30 × 3 / 2 = 1800 bytes, a full Y plane plus a
        // half-size interleaved chroma plane; the crop covers the whole frame.
        SourceData frame = new SourceData(new byte[40 * 30 * 3 / 2], 40, 30, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, 40, 30));
        ((BarcodeCallback) field.get(scanner)).barcodeResult(new BarcodeResult(new Result(code, null, null, format), frame));
    }

    private void enableNfc(boolean enabled) {
        // The hardware has to exist before getDefaultAdapter returns an adapter that can be
        // switched on or off.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(enabled);
    }

    /** Taps the NFC row and touches a tag holding one text record to the phone. */
    private static void readTag(AddTaskEvidenceActivity add, String text) {
        Intent read = clickRow(add, R.id.list, NFC);
        // setup brings the reader to the resumed state; the tag then arrives as a new intent, as
        // the system delivers it to an activity already in front.
        ActivityController<ReadNFCActivity> reader = Robolectric.buildActivity(ReadNFCActivity.class, read).setup();
        // One MIME record of type text/plain whose payload is the text as UTF-8 bytes.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", text.getBytes(StandardCharsets.UTF_8)));
        reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message}));
        returnResult(add, read, reader.get());
    }

    private static String dialogTitle() {
        // The latest dialog is expected to be a MaterialDialog, whose title view gives the shown
        // title.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }
}
