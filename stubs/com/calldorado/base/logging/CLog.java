package com.calldorado.base.logging;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Calldorado ads SDK's logger (the SDK is not served): writes to the Android log
 * while enabled, which it is not until setEnabled(true).
 */
public class CLog {

    private static final CLog instance = new CLog();
    private static volatile boolean enabled = false;

    public static CLog getInstance(Context context) {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        CLog.enabled = enabled;
    }

    public static void log(String tag, String message) {
        d(tag, message);
    }

    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
