/*
 * Holds the keyword URL and publisher ID set by initAdmobWrapper. It also turns the stored
 * space-separated keyword string into a set, and starts AdUpdateService when no fetch has been
 * recorded today and the network is OK. The keywords it reads come from AdsSettingsHolder, which
 * that service fills in.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.zenrelix.lib.util.NetworkUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class AdmobWrapper {
    public static final String KEYWORD_URL_BASE = "http://cms.keywords.example/keywords/q/";
    /**
     * This value is used until initAdmobWrapper replaces it with the base plus the app's keyword.
     */
    public static CharSequence KEYWORD_URL = KEYWORD_URL_BASE + "cdw";
    public static String ADMOB_PUBLISHER_ID;

    public static void initAdmobWrapper(CharSequence appKeyword, String admobPublisherId) {
        KEYWORD_URL = KEYWORD_URL_BASE + appKeyword;
        ADMOB_PUBLISHER_ID = admobPublisherId;
    }

    public static Set<String> getKeywords(Context context) {
        String keywords = AdsSettingsHolder.getKeywords(context);

        if (keywords.length() != 0) {
            Set<String> keySet = new HashSet<String>();
            StringTokenizer st = new StringTokenizer(keywords, " ", false);

            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                if (token.length() != 0) {
                    keySet.add(token);
                }
            }

            // A string made only of spaces yields no tokens, so the caller gets null rather than
            // an empty set; for example "a b a" gives {a, b} and "   " gives null.
            if (keySet.size() == 0) {
                keySet = null;
            }

            return keySet;
        }
        else {
            return null;
        }
    }

    public static void getNewKeywords(Context context) {
        long keywordsDate = AdsSettingsHolder.getKeywordsDate(context);
        Context appContext = context.getApplicationContext();
        // A stored date of 0, meaning never fetched, is not today, so the first call fetches
        // whenever the network is OK.
        final boolean date = DateUtils.isToday(keywordsDate);
        if (!date &&
                NetworkUtils.isNetworkOK(appContext)) {
            appContext.startService(new Intent(appContext, AdUpdateService.class));
        }
    }
}
