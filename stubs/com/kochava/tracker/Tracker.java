package com.kochava.tracker;

import android.content.Context;
import android.util.Log;

import com.kochava.tracker.log.LogLevel;

/**
 * Stand-in for the Kochava install tracker, because com.kochava.tracker is not served. An
 * attribution service is not rebuilt: starting it only logs, at INFO once that level is set.
 */
public final class Tracker {

    private static final Tracker instance = new Tracker();
    private LogLevel logLevel;

    public static Tracker getInstance() {
        return instance;
    }

    /** Sets the log level. */
    public void a(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /** Starts tracking for the given app GUID. */
    public void b(Context context, String appGuid) {
        if (logLevel == LogLevel.INFO) {
            Log.i("Tracker", "started for " + appGuid);
        }
    }
}
