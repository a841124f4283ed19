/*
 * Static wrapper around one FirebaseCrashlytics instance, obtained when the class loads, that
 * forwards log messages and exceptions to it.
 */
package com.zenrelix.voicerecorder.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {
    private static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public static void logMessage(String message) {
        crashlytics.log(message);
    }

    public static void recordException(Throwable error) {
        crashlytics.recordException(error);
    }
}
