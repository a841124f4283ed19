package com.zenrelix.lib.util;

import android.content.SharedPreferences;

/**
 * Saves an editor's changes without blocking the caller.
 */
public class SharedPreferencesCompat {
    /**
     * apply writes the changes to memory at once and to disk in the background, so the caller does
     * not wait on disk.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
