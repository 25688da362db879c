/*
 * Writes the vehicle string passed in the launch intent to the next NFC tag held to the device
 * while this activity is in front, then closes.
 */
package com.zalrafen.driviantasks.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;

public class VehicleNFCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_nfc);

        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String nfcMessage = getIntent().getStringExtra("vehicle");

        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        // The pending intent reopens this same activity as single top, so a tag arrives in
        // onNewIntent and carries the message as the nfcMessage extra.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("nfcMessage", nfcMessage);
        // FLAG_UPDATE_CURRENT puts the current message into any existing pending intent with the
        // same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // mAdapter is null on a device without NFC: then no tag can be dispatched.
        if (mAdapter != null) {
            mAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)}, null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String nfcMessage = intent.getStringExtra("nfcMessage");

        // Without a message no tag is written, but the activity still finishes.
        if (nfcMessage != null) {

            NFCUtils.writeTag(this, tagFromIntent, nfcMessage);

        }

        finish();
    }
}
