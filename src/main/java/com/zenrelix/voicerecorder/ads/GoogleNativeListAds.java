/*
 * Keeps one shared cache of up to three Google native ads for list screens and loads them one at a
 * time. Each successful load appends the ad and starts the next load. Each failure increments a
 * counter and retries until three failures in a row end the chain. The first ad added sends a
 * local broadcast so listeners can show ads. Readers then take ads by position or in round-robin
 * order through getNextAd.
 */
package com.zenrelix.voicerecorder.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.GoogleNativeAd;

import java.util.ArrayList;
import java.util.Calendar;

public class GoogleNativeListAds {
    final static String TAG = "GoogleNativeListAds";
    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    private static GoogleNativeListAds instance;
    /**
     * Set true when the first ad arrives and never cleared here; both getters return null until
     * then.
     */
    public boolean adLoaded = false;
    final int maxAds = 3;
    private int nextAdIndex = 0;
    /**
     * Holds GoogleNativeAd wrappers. Ads are only ever appended, so each wrapper's adIndex equals
     * its list position.
     */
    ArrayList ads = new ArrayList();
    final int maxFailures = 3;
    /**
     * Counts failures since the last successful load, because addAd resets it to 0. With fail,
     * fail, success, fail, loading continues.
     */
    int failureCount = 0;
    /**
     * Read by every AdLoader build, so it must be set before loadAdsIfNeeded first runs.
     */
    public String adUnitId;

    private void loadAd3(Context context) {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
            // The success callback leads to addAd, which starts the next load in the chain.
            builder.forNativeAd(ad -> onNativeAdLoaded(ad));

            VideoOptions videoOptions =
                    new VideoOptions.Builder().setStartMuted(true).build();
            // Video ads start muted, and image assets come back as URLs rather than downloaded
            // images.
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setReturnUrlsForImageAssets(true)
                    .build();
            builder.withNativeAdOptions(adOptions);
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(TAG, "Failed to load ad");
                    // Counting before the retry lets loadAdsIfNeeded stop the chain on the third
                    // failure in a row.
                    failureCount++;
                    loadAdsIfNeeded();
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            Log.e(TAG, "load google native ad", e);
            Crashlytics.recordException(e);
        }
    }

    public static GoogleNativeListAds getInstance() {
        if (instance == null) {
            Log.d(TAG, "Creating new instance of GoogleNativeListAds");
            instance = new GoogleNativeListAds();
        } else {
            Log.d(TAG, "NOT Creating new instance of GoogleNativeListAds");
        }
        return instance;
    }

    private void onNativeAdLoaded(NativeAd ad) {
        Log.d(TAG, "Ad loaded");
        addAd(ad);
    }

    private synchronized void addAd(NativeAd nativeAd) {
        Log.i(TAG, "onAdLoaded");
        this.adLoaded = true;
        failureCount = 0;

        // Records the time that NativeAdsTimeout.isNativeAdExpired measures against.
        NativeAdsTimeout.setNativeAdLoadTime(Calendar.getInstance().getTimeInMillis());
        int sizeBefore = ads.size();

        GoogleNativeAd googleNativeAd = new GoogleNativeAd();
        googleNativeAd.setNativeAd(nativeAd);
        googleNativeAd.adIndex = sizeBefore;
        ads.add(googleNativeAd);

        int sizeAfter = sizeBefore + 1;
        // Continues the chain while fewer than three ads are cached.
        loadAdsIfNeeded();
        // Broadcasts only when the list goes from empty to one ad, so listeners hear once and not
        // for the second or third ad.
        if (sizeAfter == 1) {
            sendStatusBroadcast(true);
        }
        Log.d(TAG, "AdsLoaded, count:" + sizeAfter);
    }

    /**
     * A true status sends extra value 1 and false sends 2, delivered through LocalBroadcastManager
     * to receivers in this app's process.
     */
    private void sendStatusBroadcast(boolean status) {
        Log.d(TAG, "sendBroadcast: " + status);
        Intent broadcast = new Intent(Consts.nativeAdsListAction);
        if (status) {
            broadcast.putExtra("ad_status_change", 1);
        } else {
            broadcast.putExtra("ad_status_change", 2);
        }
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(broadcast);
    }

    /**
     * Starts at most one load per call. The success and failure callbacks call it again, so one
     * call fills the cache up to three ads or stops after three failures in a row.
     */
    public synchronized void loadAdsIfNeeded() {
        if (ads.size() < maxAds && failureCount < maxFailures) {
            loadAd3(App.getInstance());
        }
    }

    public GoogleNativeAd getAdAt(int position) {
        if (!adLoaded) {
            return null;
        }
        GoogleNativeAd result = null;
        try {
            // A position past the end returns null. A negative position throws, which is caught
            // and logged, and null is returned.
            if (position >= ads.size()) {
                return null;
            }
            result = (GoogleNativeAd) ads.get(position);
        } catch (Exception e) {
            Log.e(TAG, "getAdAtPosition", e);
        }
        return result;
    }

    public GoogleNativeAd getNextAd() {
        if (!adLoaded) {
            return null;
        }
        GoogleNativeAd result = null;
        try {
            // Wraps to the start only when the index equals the size. With three ads, successive
            // calls return 0, 1, 2, 0, 1.
            if (nextAdIndex == ads.size()) {
                nextAdIndex = 0;
            }
            result = (GoogleNativeAd) ads.get(nextAdIndex++);
        } catch (Exception e) {
            Log.e(TAG, "getNextAd", e);
        }
        return result;
    }

}
