// Stand-in for ndeftools-util's NfcReaderActivity (org.ndeftools.util.activity), which no registry
// here serves: an Activity that, while detecting, takes tags through NFC foreground dispatch (and
// the NFC intent it was started with), turns their NDEF content into an org.ndeftools.Message and
// hands it to the subclass, and reports whether the device has NFC and whether it is switched on.
package org.ndeftools.util.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import org.ndeftools.Message;

public abstract class NfcReaderActivity extends Activity {
    private NfcAdapter adapter;
    private boolean detecting;
    private boolean resumed;
    private Boolean lastEnabled; // NFC state last reported to the subclass, null before the first
    private boolean launchIntentHandled;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) reportState(state == NfcAdapter.STATE_ON);
        }
    };

    /** NFC is switched on (first report, or a change from off). */
    protected abstract void onNfcStateEnabled();

    /** NFC is switched off (first report, or a change from on). */
    protected abstract void onNfcStateDisabled();

    /** NFC was switched on or off after the first report; followed by onNfcStateEnabled/Disabled. */
    protected abstract void onNfcStateChange(boolean enabled);

    /** The device has no NFC; nothing will be detected. */
    protected abstract void onNfcFeatureNotFound();

    /** A tag's NDEF message with at least one non-empty record. */
    protected abstract void readNdefMessage(Message message);

    /** A tag holding no NDEF records (empty message, or a blank formatable tag). */
    protected abstract void readEmptyNdefMessage();

    /** A tag that is not NDEF, or whose NDEF data cannot be parsed. */
    protected abstract void readNonNdefMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the launching intent was already handled by the earlier instance.
        launchIntentHandled = savedInstanceState != null;
        adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null) onNfcFeatureNotFound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (adapter == null) return;
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(stateReceiver, filter);
        reportState(adapter.isEnabled());
        updateDispatch();
        if (!launchIntentHandled && detecting) {
            launchIntentHandled = true;
            Intent intent = getIntent();
            if (intent != null && isNfcAction(intent.getAction())) nfcIntentDetected(intent, intent.getAction());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (adapter == null) return;
        unregisterReceiver(stateReceiver);
        adapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (detecting && intent != null && isNfcAction(intent.getAction())) nfcIntentDetected(intent, intent.getAction());
    }

    /** Turns tag detection on or off; while on and resumed, all tags come to this activity. */
    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        updateDispatch();
    }

    /**
     * Reads the NDEF content of an NFC intent and calls readNdefMessage, readEmptyNdefMessage or
     * readNonNdefMessage. Only the first NDEF message of the intent is used.
     */
    @SuppressWarnings("deprecation")
    public void nfcIntentDetected(Intent intent, String action) {
        NdefMessage ndef = null;
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw != null && raw.length > 0 && raw[0] instanceof NdefMessage) {
            ndef = (NdefMessage) raw[0];
        } else {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Ndef tech = tag == null ? null : Ndef.get(tag);
            if (tech != null) {
                ndef = tech.getCachedNdefMessage();
                if (ndef == null) { readEmptyNdefMessage(); return; }
            } else if (tag != null && NdefFormatable.get(tag) != null) {
                readEmptyNdefMessage();
                return;
            } else {
                readNonNdefMessage();
                return;
            }
        }
        if (isEmpty(ndef)) { readEmptyNdefMessage(); return; }
        Message message;
        try {
            message = new Message(ndef);
        } catch (FormatException | RuntimeException e) {
            readNonNdefMessage();
            return;
        }
        readNdefMessage(message);
    }

    private static boolean isNfcAction(String action) {
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
    }

    private static boolean isEmpty(NdefMessage message) {
        if (message == null) return true;
        for (NdefRecord r : message.getRecords()) if (r.getTnf() != NdefRecord.TNF_EMPTY) return false;
        return true;
    }

    private void reportState(boolean enabled) {
        if (lastEnabled != null && lastEnabled == enabled) return;
        if (lastEnabled != null) onNfcStateChange(enabled);
        lastEnabled = enabled;
        if (enabled) onNfcStateEnabled(); else onNfcStateDisabled();
        updateDispatch();
    }

    private void updateDispatch() {
        if (adapter == null || !resumed) return;
        if (detecting && adapter.isEnabled()) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, flags);
            // No filters and no tech lists: every tag is delivered here while resumed.
            adapter.enableForegroundDispatch(this, pending, null, null);
        } else {
            adapter.disableForegroundDispatch(this);
        }
    }
}
