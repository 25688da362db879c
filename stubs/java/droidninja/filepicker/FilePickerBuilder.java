// Stand-in for Android-FilePicker's FilePickerBuilder (droidninja.filepicker), which no registry
// here serves: collects the allowed file extensions and the maximum count, then opens the
// platform's document picker through DocumentPickerActivity, which returns the chosen files as
// paths of copies in the app's cache under the result extra "SELECTED_DOCS".
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class FilePickerBuilder {
    /** Types added by enableDocSupport(true), on by default. */
    private static final String[] DOC_EXTENSIONS = {".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".txt"};

    private int maxCount = 1;
    private boolean docSupport = true;
    private final Set<String> extensions = new LinkedHashSet<>();

    /** A fresh builder each time, so no settings carry over between picks. */
    public static FilePickerBuilder getInstance() { return new FilePickerBuilder(); }

    /** At most this many files come back; more than one lets the picker select several. */
    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = Math.max(1, maxCount);
        return this;
    }

    /** Accepted and ignored: the platform picker has its own look. */
    public FilePickerBuilder setActivityTheme(int theme) { return this; }

    /** Whether the common document types (pdf, doc, ppt, xls, txt) are allowed too. */
    public FilePickerBuilder enableDocSupport(boolean enabled) {
        this.docSupport = enabled;
        return this;
    }

    /** Allows files with these extensions (".pdf" or "pdf"); the title is not shown. */
    public FilePickerBuilder addFileSupport(String title, String[] extensions) {
        if (extensions != null) for (String e : extensions) if (e != null) this.extensions.add(e);
        return this;
    }

    /** Starts the pick; the result reaches activity.onActivityResult with requestCode. */
    public void pickFile(Activity activity, int requestCode) {
        Set<String> all = new LinkedHashSet<>(extensions);
        if (docSupport) for (String e : DOC_EXTENSIONS) all.add(e);
        ArrayList<String> mimeTypes = new ArrayList<>();
        boolean anyUnknown = all.isEmpty();
        for (String e : all) {
            String ext = e.startsWith(".") ? e.substring(1) : e;
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
            if (mime == null) anyUnknown = true;
            else if (!mimeTypes.contains(mime)) mimeTypes.add(mime);
        }
        Intent intent = new Intent(activity, DocumentPickerActivity.class)
                .putExtra(DocumentPickerActivity.EXTRA_MAX_COUNT, maxCount)
                // An extension without a known type cannot be filtered by type, so then all are shown.
                .putStringArrayListExtra(DocumentPickerActivity.EXTRA_MIME_TYPES, anyUnknown ? new ArrayList<>() : mimeTypes);
        activity.startActivityForResult(intent, requestCode);
    }
}
