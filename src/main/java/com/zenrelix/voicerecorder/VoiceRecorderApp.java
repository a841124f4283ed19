/*
 * Application subclass that starts Crashlytics crash reporting when the process starts, keeps a
 * static reference to itself for global access, and loads the AsyncTask class early.
 */
package com.zenrelix.voicerecorder;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

public class VoiceRecorderApp extends Application {

    private static VoiceRecorderApp instance = null;


    @Override
    public void onCreate() {
        super.onCreate();
        // Start Crashlytics crash reporting
        Crashlytics.start(this);

        instance = this;

        // load the AsyncTask class early
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    /**
     * Returns null until onCreate has run and set the instance.
     */
    public static VoiceRecorderApp getInstance() {
        return instance;
    }
}
