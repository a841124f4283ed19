/*
 * Reads and writes the ad keyword string and its last-update time in the app's default
 * SharedPreferences, caching the preferences object in a static field. Getters fall back to
 * DEFAULT_KEYWORDS or 0 when the context is null or any exception occurs. Setters do nothing for a
 * null context and print and swallow failures. setKeywords writes the text and the timestamp in
 * one commit, and AdmobWrapper.getNewKeywords later compares that timestamp with today.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdsSettingsHolder {
	public final static String AD_KEYWORDS_KEY = "ad_keywords";
	public final static String AD_KEYWORDS_DATE = "ad_keywords_date";

	private static SharedPreferences settings = null;

	public static final String DEFAULT_KEYWORDS = "Android application";




	public AdsSettingsHolder() {

	}

	public static SharedPreferences getSettings(Context context) {
		if (settings == null) {
			// The first call fixes the cached instance, and later calls ignore their context.
			settings = PreferenceManager.getDefaultSharedPreferences(context
                    .getApplicationContext());
		}

		return settings;
	}

    /* keywords */
	public static String getKeywords(Context context) {
		String keywords = DEFAULT_KEYWORDS;

		try {
			if (context == null) {
				return DEFAULT_KEYWORDS;
			}

			SharedPreferences settings = getSettings(context);
			keywords = settings.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return keywords;
	}

	/* keywords */
	public static void setKeywordsDate(Context context) {
		if (context == null) {
			return;
		}

        try {
            SharedPreferences settings = getSettings(context);

            SharedPreferences.Editor editor = settings.edit();
            long time = System.currentTimeMillis();

            editor.putLong(AD_KEYWORDS_DATE, time);
            // commit writes synchronously, so the date is saved before this method returns.
            editor.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
	}

    /* keywords */
	public static void setKeywords(Context context, String keywords) {
		if (context == null) {
			return;
		}

        try {
            SharedPreferences settings = getSettings(context);

            SharedPreferences.Editor editor = settings.edit();
            // A null keywords argument throws here and is caught below, so nothing is written.
            keywords = keywords.trim();
            long time = System.currentTimeMillis();

            editor.putString(AD_KEYWORDS_KEY, keywords);
            editor.putLong(AD_KEYWORDS_DATE, time);
            editor.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
	}

	public static long getKeywordsDate(Context context) {
		// A result of 0 means no fetch has been recorded, or the read failed.
		long lastKeywordsUpdate = 0;

		try {
			if (context != null) {
				SharedPreferences customSharedPreference = getSettings(context);
				lastKeywordsUpdate = customSharedPreference.getLong(AD_KEYWORDS_DATE, 0);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return lastKeywordsUpdate;
	}
}
