/*
 * Reads the account list that the Dropbox SDK kept as a JSON array under "accounts" in the
 * "dropbox-credentials" preferences. It copies each OAuth2 access token from that list into the
 * app's own preferences through Preferences.setDropboxAccessToken. Any exception thrown along the
 * way, such as a JSON parse failure, is sent to crash logging and swallowed.
 */
package com.zenrelix.voicerecorder.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Just moves tokens from the Dropbox shared preferences to the Voice
 * Recorder format.
 */
public class ConvertDropboxToken {

    public static void migrateLegacyTokens() {
        try {
            SharedPreferences prefs = App.getInstance()
                    .getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
            String kDropboxAccounts = "accounts";
            String accountsJson = prefs.getString(kDropboxAccounts, null);
            JSONArray accountsArray = new JSONArray(accountsJson);
            for (int i = 0; i < accountsArray.length(); ++i) {
                JSONObject object = accountsArray.getJSONObject(i);
                String userToken = object.getString("userToken");
                // Only tokens with the "|oa2|" prefix are copied, and the 5-character prefix is
                // cut off, so "|oa2|abc" is stored as "abc".
                if (userToken.startsWith("|oa2|")) {
                    String accessToken = userToken.substring(5);

                    Preferences.setDropboxAccessToken(accessToken);

                    Log.e("VoiceRecorder", "Setting Dropbox TOKEN");
                }
            }
        } catch (Exception e) {
            Crashlytics.recordException(e);
            e.printStackTrace();
        }
    }
}
