/*
 * Waits for an NFC tag through the ndeftools reader base class and returns the tag's content to
 * the caller. When an NDEF message is read, the payloads of all its records are joined into one
 * string, sent back as the "code" extra with RESULT_OK, and the activity finishes. The other NFC
 * callbacks only log.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Intent;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.util.Log;

import com.zalrafen.driviantasks.R;

import org.ndeftools.Message;
import org.ndeftools.util.activity.NfcReaderActivity;

public class ReadNFCActivity extends NfcReaderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_nfc);
        // Detection is switched on when the screen opens, so scanning starts without any user
        // action.
        setDetecting(true);

    }

    @Override
    public void nfcIntentDetected(Intent intent, String action) {
        super.nfcIntentDetected(intent, action);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onNfcStateEnabled() {
        Log.e("NFC", "onNfcStateEnabled");
    }

    @Override
    protected void onNfcStateDisabled() {
        Log.e("NFC", "onNfcStateDisabled");
    }

    @Override
    protected void onNfcStateChange(boolean enabled) {
        Log.e("NFC", "onNfcStateChange");
    }

    @Override
    protected void onNfcFeatureNotFound() {
        Log.e("NFC", "onNfcFeatureNotFound");
    }

    @Override
    protected void readNdefMessage(Message ndefMessage) {
        NdefRecord[] records = ndefMessage.getNdefMessage().getRecords();
        Log.e("NFC", "readNdefMessage");
        StringBuilder message = new StringBuilder();
        // Each payload is decoded with the platform default charset and appended with no
        // separator, so records "AB" and "CD" give "ABCD". Any status or language prefix bytes
        // inside a payload are kept as they are.
        for (NdefRecord record : records)
            message.append(new String(record.getPayload()));
        Log.e("NFC", message.toString());
        Intent data = new Intent();
        data.putExtra("code", message.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Empty and non-NDEF tags only log, and the activity stays open waiting for another tag.
     */
    @Override
    protected void readEmptyNdefMessage() {
        Log.e("NFC", "readEmptyNdefMessage");
    }

    @Override
    protected void readNonNdefMessage() {
        Log.e("NFC", "readNonNdefMessage");
    }
}
