/*
 * Turns broadcasts with the action custom_firebase_event into Firebase Analytics events. The
 * eventName extra becomes the event name, and the optional imageName and fullText extras become
 * the image_name and full_text parameters. Intents are dropped if they have no action, another
 * action, a missing or empty name, or an eventType other than firebase.
 */
package com.zenrelix.voicerecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrelix.voicerecorder.util.LogConfig;

public class FirebaseEventBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        final String action   = intent.getAction();
        if (action == null){
            return;
        }

        switch (action) {
            case "custom_firebase_event":
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            final String name = intent.getStringExtra("eventName");
            final String imageName = intent.getStringExtra("imageName");
            final String fullText = intent.getStringExtra("fullText");
            final String type = intent.getStringExtra("eventType");
            // TextUtils.equals accepts null, so a missing eventType is rejected rather than
            // throwing. The match is case-sensitive, so "Firebase" is rejected as well.
            if (firebaseAnalytics == null || name == null || name.isEmpty() || !TextUtils.equals("firebase", type)) {
                return;
            }

            if (LogConfig.verboseEnabled) {
                Log.d("FirebaseEventB", "logging firebase event.. eventName = " + name + ", imageName = " + imageName
                        + ", fullText = " + fullText + ", eventType = " + type);
            }

            Bundle bundle = new Bundle();

            // Absent extras are left out of the bundle instead of being stored as null.
            if (imageName != null) {
                bundle.putString("image_name", imageName);
            }
            if (fullText != null) {
                bundle.putString("full_text", fullText);
            }

            firebaseAnalytics.logEvent(name, bundle);

        }
    }
}
