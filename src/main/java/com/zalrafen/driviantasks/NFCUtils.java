package com.zalrafen.driviantasks;

import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * NFC checks, the dialogs shown when NFC can't be used, and writing a text to a tag.
 */
public class NFCUtils {

    /**
     * True on any device with NFC hardware, even with NFC switched off. Use checkIfNFCIsEnabled to
     * check that it is on.
     */
    public static boolean checkIfNFCIsAvailable(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /**
     * False as well on a device without NFC.
     */
    public static boolean checkIfNFCIsEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Asks the user to turn NFC on; the positive button opens the NFC settings.
     */
    public static void showEnableNFCDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.nfc_disabled_title)
                .content(R.string.nfc_disabled_description)
                .positiveText(R.string.settings)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)))
                .theme(Theme.LIGHT)
                .show();
    }

    public static void showUnavailableNFCDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.nfc_unavailable_title)
                .content(R.string.nfc_unavailable_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Writes the text as a single text/plain record, so ReadNFCActivity reads the payload back as
     * the same text. A tag that is not NDEF yet is formatted with it. A toast tells the result.
     */
    public static void writeTag(Context context, Tag tag, String text) {
        // UTF-8 is fixed so the bytes don't depend on the device's default charset. The reader has
        // to decode with the same charset.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", text.getBytes(StandardCharsets.UTF_8)));
        boolean written = false;
        try {
            Ndef ndef = Ndef.get(tag);
            // Ndef.get returns null for a tag that is not NDEF formatted. A tag that is neither
            // NDEF nor formattable leaves written false.
            if (ndef != null) {
                ndef.connect();
                ndef.writeNdefMessage(message);
                ndef.close();
                written = true;
            } else {
                NdefFormatable formatable = NdefFormatable.get(tag);
                if (formatable != null) {
                    formatable.connect();
                    formatable.format(message);
                    formatable.close();
                    written = true;
                }
            }
        } catch (IOException | FormatException e) {
            // A tag moved away too early raises TagLostException, which is an IOException, and
            // ends up here.
            Log.e("NFC", "writeTag: " + e.getMessage());
        }
        // Shown on every path, because a failure is only logged.
        Toast.makeText(context, written ? R.string.nfc_tag_written : R.string.nfc_tag_not_written, Toast.LENGTH_SHORT).show();
    }
}
