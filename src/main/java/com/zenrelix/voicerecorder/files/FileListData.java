/*
 * Holds in-memory, process-wide state for two recording lists selected by an int key: 1 picks the
 * first slot and any other value the second. Each slot keeps a loaded flag, a last-update
 * timestamp and a raw ArrayList that getFileList creates on first request.
 */
package com.zenrelix.voicerecorder.files;

import java.util.ArrayList;

public class FileListData {
    /**
     * Both flags start false until setLoaded is called.
     */
    private static boolean firstLoaded = false;
    private static boolean secondLoaded = false;
    private static long firstLastUpdate = 0;
    private static long secondLastUpdate = 0;
    /**
     * Every getFileList call for a slot returns this same instance, so changes made through one
     * reference are seen by all callers.
     */
    private static ArrayList fileList;
    private static ArrayList otherFileList;

    public static boolean isLoaded(final int voiceApp) {
        if (voiceApp == 1) {
            return firstLoaded;
        } else {
            return secondLoaded;
        }
    }

    public static ArrayList getFileList(final int voiceApp) {
        if (voiceApp == 1) {
            if (fileList == null) {
                fileList = new ArrayList<>();
            }
            return fileList;
        } else {
            if (otherFileList == null) {
                otherFileList = new ArrayList<>();
            }
            return otherFileList;
        }
    }

    public static long getLastUpdate(final int voiceApp) {
        if (voiceApp == 1) {
            return firstLastUpdate;
        } else {
            return secondLastUpdate;
        }
    }

    public static void setLoaded(final int voiceApp, final boolean value) {
        if (voiceApp == 1) {
            firstLoaded = value;
        } else {
            secondLoaded = value;
        }
    }

    public static void setLastUpdate(final int voiceApp, final long value) {
        if (voiceApp == 1) {
            firstLastUpdate = value;
        } else {
            secondLastUpdate = value;
        }
    }
}
