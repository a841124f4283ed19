package com.calldorado.doralytics.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Doralytics SDK (com.calldorado:doralytics is not served): an analytics and
 * remote-config service. Initialisation completes at once, no remote config is held, so every
 * value is the caller's default, and events are only logged.
 */
public class DoraSDK {

    public static void initialize(Context context, String appId, String appKey, Runnable onInitialized) {
        onInitialized.run();
    }

    public static String getConfigValue(String section, String key, String defaultValue) {
        return defaultValue;
    }

    public static void logEvent(String name, String type, Map<String, Object> params) {
        Log.d("DoraSDK", type + " " + name + " " + params);
    }
}
