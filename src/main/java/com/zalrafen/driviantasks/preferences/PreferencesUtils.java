/*
 * Maps a stored date-format index to its pattern string; any index outside 0–2 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.zalrafen.driviantasks.preferences;

public class PreferencesUtils {

    private static final String[] dateFormats = new String[] {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd"};

    public static String getDateFormat(int pos) {
        return dateFormats[pos];
    }
}
