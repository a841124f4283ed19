package com.kochava.tracker.events;

import android.util.Log;

/**
 * Stand-in for Kochava's event sender, because com.kochava.tracker is not served: events are only
 * logged.
 */
public final class Events {

    private static final Events instance = new Events();

    public static Events getInstance() {
        return instance;
    }

    public void send(String eventName) {
        Log.d("Events", eventName);
    }
}
