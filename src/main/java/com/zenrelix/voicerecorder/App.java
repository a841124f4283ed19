/*
 * Application subclass that sets up app-wide libraries when the process starts and exposes itself
 * through a static instance. onCreate puts the class preload, AdMob, the ads SDK and the tracker
 * each in its own try block, so one failure is logged or reported and the later steps still run.
 * SugarORM setup and the log level run outside any try block. Notification channels are created
 * only after the cookie consent flag has been stored.
 */
package com.zenrelix.voicerecorder;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.calldorado.ads.adsapi.AdsAPI;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.kochava.tracker.Tracker;
import com.kochava.tracker.log.LogLevel;
import com.orm.SugarContext;
import com.zenrelix.cookieeu.CookiePolicy;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.NotificationHelper;

public class App extends MultiDexApplication {

    private static App instance;

    public App() {

        // Set here as well as in onCreate, so getInstance already returns this object before
        // onCreate runs.
        instance = this;
    }

    /**
     * Returns the application instance
     *
     * @return application instance
     */
    public static App getInstance() {

        return instance;
    }

    /**
     * Completion callback for MobileAds.initialize, which ignores the status it receives.
     */
    private static void onMobAdsInitialized(InitializationStatus initializationStatus) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Preload the AsyncTask class.
        try {
            // Class.forName initializes the class on the calling main thread, and any Throwable,
            // such as the class being absent, is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }


        // Initialize SugarORM
        SugarContext.init(this);

        // AdMob
        try {
            MobileAds.initialize(getApplicationContext(), initializationStatus -> onMobAdsInitialized(initializationStatus));
        } catch (Throwable e) {
            Log.e("RecApp", "AdMob Init", e);
        }

        LogConfig.setLevel(LogConfig.defaultLevel);

        // Only once the user has accepted the cookie policy
        if (CookiePolicy.isTermsAccepted(this)) {
            // Create all the notification channels
            NotificationHelper.create(this).createAllChannels();
        }

        try {
            AdsAPI.initialize(this);
        } catch (Throwable tr) {
            Crashlytics.recordException(tr);
        }

        try {
            Tracker.getInstance().a(LogLevel.INFO);
            Tracker.getInstance().b(getApplicationContext(), "YOUR_KOCHAVA_APP_GUID");
        } catch (Throwable tr) {
            // failed to start Kochava tracker
            Crashlytics.recordException(tr);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Closes the SugarORM context that onCreate opened.
        SugarContext.terminate();
    }
}
