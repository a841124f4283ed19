/*
 * Singleton that loads a banner ad through the AdsAPI library and places the ad's view into a host
 * container. A request is kept in adRequest only once it is ready. That happens either right away,
 * when loadAd sees an available or cached status, or later, when the listener reports waterfall
 * success. Both paths send a local broadcast with Consts.bannerAdLoadedAction so that screens know
 * to call showAd. showAd reads only the stored request, so a call made before any success just
 * hides the container.
 */
package com.zenrelix.voicerecorder.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calldorado.ads.adsapi.AdsAPI;
import com.calldorado.ads.adsapi.models.AdRequest;
import com.calldorado.ads.adsapi.models.AdRequestInitStatus;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;

import java.util.HashMap;

public class CalldoradoBannerAd {

    /**
     * Created on the first getInstance call and then kept for the rest of the process.
     */
    private static CalldoradoBannerAd instance = null;

    /**
     * Holds the last request known to be ready. A load that reports any other status leaves the
     * earlier value in place.
     */
    private AdRequest adRequest = null;

    private CalldoradoBannerAd() {

    }

    public static CalldoradoBannerAd getInstance() {

        if(instance == null) {

            instance = new CalldoradoBannerAd();
        }

        return instance;
    }

    private void sendAdLoadedBroadcast() {

        Intent broadcastIntent = new Intent(Consts.bannerAdLoadedAction);
        // Sent through the application instance, so the broadcast works whichever screen started
        // the load. Receivers must register with LocalBroadcastManager to see it.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    public String getAdType() {

        String adType = null;
        // Returns null until a request is stored, or when c() on that request is null.
        if (adRequest != null && adRequest.c() != null) {

            adType = adRequest.c().d().getType();
        }

        return adType;
    }

    public void loadAd(Context context) {

        // create ad request
        AdRequest adRequest = AdsAPI.loadAd(context, "in_app_banner", "", true, adRequestListener);
        // This local variable shadows the field and is copied there only for the two ready
        // statuses.
        if (adRequest != null) {

            AdRequestInitStatus status = adRequest.d();
            Log.d("CdoBannerAd", "Init status: " + status);
            switch (status) {
                case CACHED_AD_AVAILABLE:
                case AD_AVAILABLE:
                    this.adRequest = adRequest;
                    sendAdLoadedBroadcast();
                    break;
                default:
                    break;
            }
        }
    }

    public void showAd(ViewGroup container) {

        if(container != null) {

            try {
                if (adRequest != null && adRequest.e() != null) {

                    // Hiding and clearing first removes any earlier ad view, so a refresh that
                    // yields no view never leaves an old ad showing.
                    container.setVisibility(View.GONE);
                    container.removeAllViews();


                    ViewGroup adView = adRequest.e().e();

                    // When there is no view, m() is called on a() of e(), and the container stays
                    // hidden and empty.
                    if (adView == null) {

                        adRequest.e().a().m();
                    } else {

                        // add the ad view to the emptied container
                        container.addView(adView);
                        container.setVisibility(View.VISIBLE);

                    }
                } else {

                    container.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // The container keeps whatever visibility it had when the exception was thrown.
                Log.e("CdoBannerAd", "showAd err", e);
                Crashlytics.recordException(e);
            }
        }
    }

    /**
     * This listener is passed to every loadAd call, and each handler first calls the interface
     * default.
     */
    private final AdsAPI.AdRequestListener adRequestListener = new AdsAPI.AdRequestListener() {
        @Override
        public void onWaterfallSuccess(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onWaterfallSuccess(adRequest, params);

            // waterfall succeeded
            Log.d("CdoBannerAd", "adRequestListener - onWaterfallSuccess");
            // Replaces any stored request with this one and announces it with the same broadcast
            // that an immediate load sends.
            CalldoradoBannerAd.this.adRequest = adRequest;
            sendAdLoadedBroadcast();
        }

        @Override
        public void onAdCancelled(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdCancelled(adRequest, params);

            // ad request cancelled
            if (LogConfig.verboseEnabled) {
                Log.d("CdoBannerAd", "adRequestListener - onAdCancelled");
            }
        }

        @Override
        public void onAdViewed(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdViewed(adRequest, params);

            // ad has been viewed
            if (LogConfig.verboseEnabled) {
                Log.d("CdoBannerAd", "adRequestListener - onAdViewed");
            }

        }
    };


}
