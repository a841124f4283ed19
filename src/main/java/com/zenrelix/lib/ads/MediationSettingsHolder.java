/*
 * Stores mediation results (provider index, keyword string and the time they were saved) in a
 * private preference file kept apart from the default store, caching the SharedPreferences in a
 * static field. Readers return provider -1 and null keywords when the context is null or reading
 * fails, and they log the failure. Writers skip a null context, save through
 * SharedPreferencesCompat.apply, and log and swallow errors. MediationUpdateService calls
 * setMediationData after a fetch, and MediationWrapper reads the date to decide when to fetch
 * again and maps -1 and null to its own defaults.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrelix.lib.util.SharedPreferencesCompat;

public class MediationSettingsHolder {
	private final static String AD_PROVIDER_KEY = "ad_provider";
	private final static String AD_KEYWORDS_KEY = "ad_keywords";
	private final static String AD_KEYWORDS_DATE = "ad_keywords_date";
	private final static String AD_PREFERENCE_NAME = "ad_mediation_preference_store";
    private static final String TAG = "MediationSettingsHolder";
    /**
     * -1 is outside any valid index and marks "no provider stored"; MediationWrapper replaces it
     * with its default publisher.
     */
    private static final int DEFAULT_PROVIDER = -1;

    private static SharedPreferences settings = null;
    /**
     * The default is null, so a missing keyword entry reads back as null, not as a string.
     */
    private static final String DEFAULT_KEYWORDS = null;

	public MediationSettingsHolder() {

	}

	public static SharedPreferences getSettings(Context context) {
		if (settings == null) {
			// The first call's context decides the cached store, and later contexts are never used
			// to reopen it.
			settings = context.getSharedPreferences(AD_PREFERENCE_NAME,
                    Context.MODE_PRIVATE);
		}

		return settings;
	}

    /* keywords */

    public static MediationData getMediationData(Context context) {
        String keywords;
        int provider;
        MediationData md;

        try {
            if (context == null) {
                // A null context yields provider -1 and null keywords instead of throwing.
                md = new MediationData(DEFAULT_PROVIDER, DEFAULT_KEYWORDS);
            }
            else {
                SharedPreferences settings = getSettings(context);
                keywords = settings.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
                provider = settings.getInt(AD_PROVIDER_KEY, DEFAULT_PROVIDER);
                md = new MediationData(provider, keywords);
            }
        } catch (Exception exception) {
            Log.e(TAG, "getKeywords", exception);
            md = new MediationData(DEFAULT_PROVIDER, DEFAULT_KEYWORDS);
        }

        return md;
    }

    public static String getKeywords(Context context) {
        String keywords;

        try {
            if (context == null) {
                keywords = DEFAULT_KEYWORDS;
            }
            else {
                SharedPreferences settings = getSettings(context);
                keywords = settings.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
            }
         } catch (Exception exception) {
            Log.e(TAG, "getKeywords", exception);
            keywords = DEFAULT_KEYWORDS;
        }

        return keywords;
    }

    public static int getProvider(Context context) {
        int provider;

        try {
             if (context != null) {
                SharedPreferences settings = getSettings(context);
                provider = settings.getInt(AD_PROVIDER_KEY, DEFAULT_PROVIDER);
            }
            else {
                 provider = DEFAULT_PROVIDER;
             }
         } catch (Exception exception) {
            Log.e(TAG, "getProvider", exception);
            provider = DEFAULT_PROVIDER;
        }

        return provider;
    }

	public static void setKeywordsDate(Context context) {
        try {
            if (context != null) {
                SharedPreferences settings = getSettings(context);
                SharedPreferences.Editor editor = settings.edit();
                long time = System.currentTimeMillis();

                editor.putLong(AD_KEYWORDS_DATE, time);
                SharedPreferencesCompat.apply(editor);
            }
        } catch (Exception exception) {
            Log.e(TAG, "setKeywordsDate", exception);
        }
	}

    /* keywords */
	public static void setKeywords(Context context, String keywords) {
        try {
            if (context != null) {
                SharedPreferences settings = getSettings(context);
                SharedPreferences.Editor editor = settings.edit();

                // A null keywords argument throws here; the exception is caught and logged before
                // apply is called, so the store is unchanged.
                keywords = keywords.trim();
                long time = System.currentTimeMillis();
                editor.putString(AD_KEYWORDS_KEY, keywords);
                editor.putLong(AD_KEYWORDS_DATE, time);
                SharedPreferencesCompat.apply(editor);
            }
        } catch (Exception exception) {
            Log.e(TAG, "setKeywords", exception);
        }
	}

    /* keywords */
    public static void setMediationData(Context context, MediationData md) {
        try {
            if (context != null) {
                SharedPreferences settings = getSettings(context);
                SharedPreferences.Editor editor = settings.edit();

                long time = System.currentTimeMillis();
                // Unlike setKeywords, this stores the keywords untrimmed. A null md throws here
                // and is caught, so nothing is saved.
                editor.putString(AD_KEYWORDS_KEY, md.keywords);
                editor.putInt(AD_PROVIDER_KEY, md.provider);
                // The date is written in the same editor as the data, so it marks when this
                // provider and these keywords were saved.
                editor.putLong(AD_KEYWORDS_DATE, time);
                SharedPreferencesCompat.apply(editor);
            }
        } catch (Exception exception) {
            Log.e(TAG, "setKeywords", exception);
        }
    }


	public static long getKeywordsDate(Context context) {
		// This returns 0 when nothing was stored, the context is null or the read fails, and
		// MediationWrapper treats 0 as never fetched.
		long lastKeywordsUpdate = 0;

		try {
			if (context != null) {
				SharedPreferences customSharedPreference = getSettings(context);
				lastKeywordsUpdate = customSharedPreference.getLong(AD_KEYWORDS_DATE, 0);
			}
		} catch (Exception exception) {
			Log.e(TAG, "getKeywordsDate", exception);
		}

		return lastKeywordsUpdate;
	}
}
