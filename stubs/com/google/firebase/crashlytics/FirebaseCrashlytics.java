package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, a crash-reporting service: the served library can't start without the app's
 * Firebase project (its google-services config), so reports only go to the log. Only the members util.Crashlytics
 * calls.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        // Goes to logcat, whereas Crashlytics keeps it for crash reports.
        Log.i(TAG, message);
    }

    public void recordException(Throwable error) {
        Log.w(TAG, "recorded", error);
    }
}
