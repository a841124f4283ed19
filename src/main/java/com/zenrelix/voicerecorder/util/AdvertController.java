/*
 * Decides when ads may appear, counting from a first-run time stored in Preferences, and loads one
 * interstitial at a time into a static field. loadInterstitial does nothing during the first day.
 * On a successful load it stores the ad, records the load time in NativeAdsTimeout and attaches a
 * full-screen callback. Showing the ad clears the field, and dismissing it resets the load time
 * and calls reloadAd, which loads again through loadAdIfNeeded. shouldShowAd also requires a
 * 90-second gap after the time that putLastRunDate records.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.ads.NativeAdsTimeout;

import java.util.Calendar;

public class AdvertController {

	private static InterstitialAd interstitialAd = null;

	static void reloadAd() {
		loadAdIfNeeded();
	}

	public static boolean adPending = false;

	public static void loadInterstitial(Context context)
	{
		// adPending is cleared on every call, before the day check, so it is false even when
		// nothing gets loaded.
		adPending = false;
		if(!AdvertController.isAdDue(context)) {
			return;
		}

		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(context,
				"ca-app-pub-0000000000000000/0000000000",
				adRequest,
				new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd localInterstitialAd) {
				AdvertController.setInterstitialAd(localInterstitialAd);
				// The load time is recorded on success and reset to 0 on failure or dismissal,
				// which changes what loadAdIfNeeded sees through isListAdsExpired.
				NativeAdsTimeout.setListAdsLoadTime(Calendar.getInstance().getTimeInMillis());
				localInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// Called when fullscreen content is dismissed.
						Log.d("AdvertController", "The ad was dismissed.");
						NativeAdsTimeout.setListAdsLoadTime(0);
						AdvertController.adPending = false;
						AdvertController.reloadAd();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// Called when fullscreen content failed to show.
						adPending = false;
						Log.d("AdvertController", "The ad failed to show.");
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Called when fullscreen content is shown.
						// Make sure to set your reference to null so you don't
						// show it a second time.
						AdvertController.setInterstitialAd(null);
						Log.d("AdvertController", "The ad was shown.");
					}
				});
			}
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Handle the error
				Log.d("AdvertController", "onAdFailedToLoad");
				NativeAdsTimeout.setListAdsLoadTime(0);
			}
		});
	}

	/**
	 * Stores the current time as the install date when none is saved (0), so the first call starts
	 * the one-day wait.
	 */
	public static long getFirstRunDate(Context context) {
		long startDate = Preferences.getInstalledDate();
		if (startDate == 0) {
			startDate = System.currentTimeMillis();
			Preferences.setInstalledDate(startDate);
		}

		return startDate;
	}

	public static boolean isDayElapsed(Context context) {
		long firstRunDate = getFirstRunDate(context);
		final long dayMs = 1000 * 60 * 60 * 24;
		if(System.currentTimeMillis() >= firstRunDate+dayMs) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as isDayElapsed: with a first run at time T, both return true from T + 86,400,000
	 * ms onward.
	 */
	public static boolean isAdDue(Context context) {
		final long dayMs = 1000 * 60 * 60 * 24;
		long firstRunDate = getFirstRunDate(context);
		if (System.currentTimeMillis() >= firstRunDate + dayMs) {
			return true;
		}


		return false;
	}

	public static boolean shouldShowAd(Context context) {
		final long dayMs = 1000 * 60 * 60 * 24;

		long firstRunDate = AdvertController.getFirstRunDate(context);
		if(System.currentTimeMillis() >= firstRunDate+dayMs) {
			long lastAdDate = Preferences.getLastRunDate();
			// 90,000 ms. For example, a last run at time L allows an ad from L + 90,000 onward,
			// and only once the first day has passed.
			final long secsMs = 1000 * 90;
			if(System.currentTimeMillis() >= (lastAdDate+secsMs)) {
				return true;
			}
		}

		return false;
	}

	private static void loadAdIfNeeded() {
		// Loads when no ad is held, as after onAdShowedFullScreenContent clears the field, or when
		// NativeAdsTimeout reports that the list-ad load time has expired.
		if(AdvertController.interstitialAd == null || NativeAdsTimeout.isListAdsExpired()) {
			AdvertController.loadInterstitial(App.getInstance());
		}
	}

	public static void putLastRunDate(Context context) {
		try {
			long curDate = System.currentTimeMillis();
			Preferences.setLastRunDate(curDate);
		} catch (Exception e) {
			Log.e("AdvertController", "putLastRunDate", e);
		}
	}

	public static void setInterstitialAd(InterstitialAd interstitialAd) {
		AdvertController.interstitialAd = interstitialAd;
	}

}
