// Part of the stand-in for Android-FilePicker (droidninja.filepicker), which no registry here
// serves: a see-through Activity that opens the platform's document picker, copies the chosen
// documents into the app's cache and returns their paths as the string list "SELECTED_DOCS".
package droidninja.filepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DocumentPickerActivity extends Activity {
    static final String EXTRA_MAX_COUNT = "droidninja.filepicker.MAX_COUNT";
    static final String EXTRA_MIME_TYPES = "droidninja.filepicker.MIME_TYPES";
    /** Result extra read by the caller: ArrayList<String> of file paths. */
    static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // the picker is already open
        ArrayList<String> mimes = getIntent().getStringArrayListExtra(EXTRA_MIME_TYPES);
        boolean multiple = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1) > 1;
        for (String action : new String[]{Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT}) {
            Intent pick = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            if (mimes != null && mimes.size() == 1) pick.setType(mimes.get(0));
            else {
                pick.setType("*/*");
                if (mimes != null && !mimes.isEmpty()) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            }
            try {
                startActivityForResult(pick, PICK);
                return;
            } catch (ActivityNotFoundException ignored) {
                // try the next action
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK) return;
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        // The platform picker sets no upper count, so any documents beyond MAX_COUNT are dropped
        // from the end of the list here. Android-FilePicker's own file list instead lets no more
        // than that many be selected in the first place.
        int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        while (uris.size() > max) uris.remove(uris.size() - 1);
        // Copying may take a while for large files, so it runs off the main thread.
        new Thread(() -> {
            ArrayList<String> paths = new ArrayList<>();
            for (Uri uri : uris) {
                String path = copyToCache(uri);
                if (path != null) paths.add(path);
            }
            runOnUiThread(() -> {
                if (paths.isEmpty()) setResult(RESULT_CANCELED);
                else setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_DOCS, paths));
                finish();
            });
        }).start();
    }

    /** Copies the document to cache/filepicker/<unique dir>/<its display name>; null on failure. */
    private String copyToCache(Uri uri) {
        String name = null;
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (RuntimeException ignored) {
            // no name available
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "document";
        name = name.replace('/', '_');
        File dir = new File(getCacheDir(), "filepicker/" + System.nanoTime());
        if (!dir.mkdirs() && !dir.isDirectory()) return null;
        File out = new File(dir, name);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            return out.getAbsolutePath();
        } catch (Exception e) {
            out.delete();
            return null;
        }
    }
}
