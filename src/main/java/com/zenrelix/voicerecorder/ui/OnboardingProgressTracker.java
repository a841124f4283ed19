/*
 * Stores completed onboarding step names in private shared preferences and logs a Firebase
 * Analytics event named after a step only the first time it is marked. Repeat calls for a stored
 * step do nothing, so each step's event is sent once until the preferences are cleared.
 */
package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Set;

public class OnboardingProgressTracker {
    private final FirebaseAnalytics analytics;
    private final SharedPreferences prefs;

    public OnboardingProgressTracker(Context context) {
        prefs = context.getSharedPreferences("OnboardingPrefs", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    private void logEvent(String stepName) {
        // No parameters are attached; the event carries only its name.
        Bundle bundle = null;
        analytics.logEvent(stepName, bundle);
    }

    public void markStepCompleted(String stepName) {
        SharedPreferences.Editor editor = prefs.edit();

        // Copied into a new set because the set returned by getStringSet must not be modified in
        // place.
        Set<String> completedTestNames = new HashSet<>(prefs.getStringSet("OnboardingStepsCompleted", new HashSet<String>()));

        if (!completedTestNames.contains(stepName)) {
            logEvent(stepName);
            completedTestNames.add(stepName);
            editor.putStringSet("OnboardingStepsCompleted", completedTestNames).apply();
        }
    }
}
