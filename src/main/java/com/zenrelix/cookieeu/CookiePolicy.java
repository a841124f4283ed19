/*
 * Stores consent as a boolean in a private preferences file, and supplies the consent HTML and a
 * browser launch for the policy page. acceptTerms writes the flag that isTermsAccepted reads, so
 * the file name and the key must match in both methods.
 */
package com.zenrelix.cookieeu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class CookiePolicy {



    /**
     * Returns markup, not plain text: the localized prompt plus an anchor labelled with the
     * localized policy title, which the dialog passes to Html.fromHtml.
     */
    public static String getPolicyHtml(Context context) {
        return context.getString(R.string.please_consent)
                + " <a href='http://www.recorderapps.example/privacypolicy.html'>" + context.getString(R.string.privacy_policy) + "</a>";
    }

    public static boolean isTermsAccepted(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CookiePolicyPreferences", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install counts as not accepted.
        return sharedPreferences.getBoolean("termsAccepted", false);
    }

    public static void acceptTerms(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("CookiePolicyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("termsAccepted", true);
            editor.apply();

        } catch (Exception e) {
            Log.e("CookiePolicy", "setTermsAccepted", e);
        }
    }

    /**
     * Returns false, after logging, if startActivity throws, for example when no installed app
     * handles the VIEW intent.
     */
    public static boolean openPrivacyPolicy(Activity context) {
        boolean result = true;
        try {
            String url = "http://www.recorderapps.example/privacypolicy.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            result = false;
            Log.e("CookiePolicy", "Browser open failed", e);
        }

        return result;
    }

}
