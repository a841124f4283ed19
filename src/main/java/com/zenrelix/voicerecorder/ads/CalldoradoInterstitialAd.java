/*
 * Singleton that loads and shows an interstitial ad through the AdsAPI library, gated by
 * AdvertController for timing and by NativeAdsTimeout for the age of a loaded ad. loadIfNeeded
 * starts a load only when attach is false and either no request is held or the held one has
 * expired. The request is stored, together with a load time, when loading finds a ready status or
 * when the listener reports success. showAd plays the stored request only when AdvertController
 * allows it, then records the run date and marks an ad as pending. Later listener events clear the
 * request, the load time or the pending flag.
 */
package com.zenrelix.voicerecorder.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.calldorado.ads.adsapi.AdsAPI;
import com.calldorado.ads.adsapi.models.AdRequest;
import com.calldorado.ads.adsapi.models.AdRequestInitStatus;
import com.zenrelix.voicerecorder.util.AdvertController;
import com.zenrelix.voicerecorder.util.Crashlytics;

import java.util.Calendar;
import java.util.HashMap;

public class CalldoradoInterstitialAd {

    private static CalldoradoInterstitialAd instance = null;

    /**
     * Public and mutable. A null here is what makes loadIfNeeded with attach false start a load.
     */
    public AdRequest adRequest = null;

    private CalldoradoInterstitialAd() {

    }

    public static CalldoradoInterstitialAd getInstance() {

        if(instance == null) {

            instance = new CalldoradoInterstitialAd();
        }

        return instance;
    }

    public void loadIfNeeded(Activity context, boolean attach) {

        // With attach true nothing happens. With attach false, a held and unexpired request also
        // skips the load.
        if(!attach) {
            if(adRequest == null || NativeAdsTimeout.isPageAdExpired()) {

                loadAd(context);
            }
        }
    }

    private void loadAd(Activity context) {

        // adPending is cleared on every attempt, even when isAdDue then refuses the load. Any
        // exception is logged and sent to Crashlytics.
        try {


            // remove pending flag
            AdvertController.adPending = false;
            // check if ad is due
            if(AdvertController.isAdDue(context)) {

                // create ad request
                AdRequest adRequest = AdsAPI.loadAd(context, "in_app_interstitial", "", false, adRequestListener);
                if (adRequest != null) {

                    AdRequestInitStatus status = adRequest.d();
                    switch (status) {
                        case CACHED_AD_AVAILABLE:
                        case AD_AVAILABLE:
                            // The load time is stamped only for the two ready statuses, together
                            // with storing the request. Any other status changes neither value.
                            NativeAdsTimeout.setPageAdLoadTime(Calendar.getInstance().getTimeInMillis());
                            this.adRequest = adRequest;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CdoInterstitialAd", "createCalldoradoInterstitial err", e);
            Crashlytics.recordException(e);
        }
    }

    public void showAd(Context context) {

        try {


            // When AdvertController refuses, the run date and the pending flag stay unchanged.
            if (!AdvertController.shouldShowAd(context)) {
                return;
            }

            if (adRequest != null && adRequest.e() != null) {

                adRequest.e().a().m();
                // Recorded only after m() on a() of e() has been called, so a missing request or a
                // null e() leaves both values untouched.
                AdvertController.putLastRunDate(context);
                AdvertController.adPending = true;

            }
        } catch (Exception e) {
            Log.e("CdoInterstitialAd", "showAd err", e);
            Crashlytics.recordException(e);
        }
    }


    /**
     * Every handler calls the interface default first. On success the request is stored with a
     * fresh load time, just as a ready status is handled in loadAd.
     */
    private final AdsAPI.AdRequestListener adRequestListener = new AdsAPI.AdRequestListener() {
        @Override
        public void onWaterfallSuccess(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onWaterfallSuccess(adRequest, params);

            NativeAdsTimeout.setPageAdLoadTime(Calendar.getInstance().getTimeInMillis());
            CalldoradoInterstitialAd.this.adRequest = adRequest;
        }

        @Override
        public void onAdViewed(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdViewed(adRequest, params);

            // Dropping the request lets the next loadIfNeeded call with attach false load a new
            // ad.
            CalldoradoInterstitialAd.this.adRequest = null;

        }

        @Override
        public void onAdEventS(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdEventS(adRequest, params);

            // Within this class, the only place besides loadAd that clears adPending. The request
            // itself is kept.
            NativeAdsTimeout.setPageAdLoadTime(0L);
            AdvertController.adPending = false;
        }

        // Events A, E, V and W zero the load time and drop the request. Events N and O drop only
        // the request.
        @Override
        public void onAdEventA(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdEventA(adRequest, params);

            NativeAdsTimeout.setPageAdLoadTime(0L);
            CalldoradoInterstitialAd.this.adRequest = null;
        }

        @Override
        public void onAdEventE(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdEventE(adRequest, params);

            NativeAdsTimeout.setPageAdLoadTime(0L);
            CalldoradoInterstitialAd.this.adRequest = null;
        }

        @Override
        public void onAdEventN(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdEventN(adRequest, params);

            CalldoradoInterstitialAd.this.adRequest = null;
        }

        @Override
        public void onAdEventO(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdEventO(adRequest, params);

            CalldoradoInterstitialAd.this.adRequest = null;
        }

        @Override
        public void onAdEventV(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdEventV(adRequest, params);

            NativeAdsTimeout.setPageAdLoadTime(0L);
            CalldoradoInterstitialAd.this.adRequest = null;
        }

        @Override
        public void onAdEventW(AdRequest adRequest, HashMap params) {
            AdsAPI.AdRequestListener.super.onAdEventW(adRequest, params);

            NativeAdsTimeout.setPageAdLoadTime(0L);
            CalldoradoInterstitialAd.this.adRequest = null;
        }
    };

}
