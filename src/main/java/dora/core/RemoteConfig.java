/*
 * Rebuilds an in-memory view of config values from the configPref preferences and copies selected
 * core values into SdkState. Each preference key is split into a section and a key and stored in
 * ConfigStore. getInt and getString read values back and fall back to the caller's default. The
 * context must be set, as initialize does, before loadConfig runs.
 */
package dora.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.doralytics.sdk.DoraSDK;

import java.util.HashMap;
import java.util.Map;

public enum RemoteConfig {

    INSTANCE;

    public ConfigStore configStore;
    public DoraSDK.DoraConfigCallback configCallback;
    public SharedPreferences prefs;
    public Context context;

    /**
     * Each call starts from an empty store, so keys removed from preferences disappear as well.
     */
    public synchronized void loadConfig(boolean newConfigLoaded) {
        configStore = new ConfigStore();
        prefs = context.getSharedPreferences("configPref", Context.MODE_PRIVATE);
        Map<String, ?> allPrefs = prefs.getAll();

        // Preference keys have the form "section;key"
        for (Map.Entry<String, ?> pref : allPrefs.entrySet()) {
            String prefKey = pref.getKey();
            // Keys without ";" are skipped, and only the first two parts count:
            // "core;batch_size;x" is section core, key batch_size.
            String[] splits = prefKey.split(";");
            if (splits.length > 1) {
                String sectionName = splits[0];
                String key = splits[1];
                // Non-string preference values are kept in their toString form, so a stored int 5
                // becomes "5" and getInt parses it back.
                String value = pref.getValue().toString();

                configStore.getSection(sectionName).values.put(key, value);
            }
        }

        // The callback fires when a local config version other than "0" is known or the caller
        // reports that new config arrived.
        if (configCallback != null && (!SdkState.INSTANCE.localConfigVersion.equals("0") || newConfigLoaded)) {
            configCallback.onConfigLoaded();
        }

        SdkState.INSTANCE.setEventBatchSize(getInt("core", "batch_size", 1));
        SdkState.INSTANCE.setEmptyQueueSeconds(getInt("core", "empty_queue_seconds", 60));
        SdkState.INSTANCE.setClientPostRetrySeconds(getInt("core", "client_post_retry_seconds", 60));
        // Multiplying by 1000L produces a long, so large second counts cannot overflow int; 3600
        // becomes 3,600,000 ms.
        SdkState.INSTANCE.setMinimumConfigRequestTime(
                getInt("core", "minimum_config_life_seconds", 0) * 1000L
        );
        SdkState.INSTANCE.setWhiteList(
                getString("core", "events_whitelist", "")
        );
        SdkState.INSTANCE.setStatsBaseUrl(
                getString("core", "stats_base_url", "https://api.analytics.example")
        );
        SdkState.INSTANCE.setStatsEndpointUrl(
                getString("core", "stats_endpoint_url", "/v1/stats")
        );
    }

    public static int getInt(String section, String key, int defaultValue) {
        ConfigStore store = INSTANCE.configStore;
        if (store == null) {
            return defaultValue;
        }
        if (store.sections.containsKey(section)) {
            String value = store.getSection(section).get(key);
            if (value == null) {
                return defaultValue;
            }
            int intValue = defaultValue;
            try {
                // A value that does not parse, such as "abc", logs a stack trace and returns the
                // default.
                intValue = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return intValue;
        }
        return defaultValue;
    }

    public static String getString(String section, String key, String defaultValue) {
        ConfigStore store = INSTANCE.configStore;
        if (store == null) {
            return defaultValue;
        }
        if (store.sections.containsKey(section)) {
            String value = store.getSection(section).get(key);
            if (value == null) {
                return defaultValue;
            }
            return value;
        }
        return defaultValue;
    }

    public static final class ConfigStore {

        public final HashMap<String, ConfigSection> sections = new HashMap<>();

        /**
         * An unknown name creates and stores an empty section, so a lookup has a side effect;
         * getInt and getString check containsKey first to avoid it.
         */
        public final ConfigSection getSection(String name) {
            if (sections.containsKey(name)) {
                return sections.get(name);
            }

            ConfigSection section = new ConfigSection();
            sections.put(name, section);
            return section;
        }
    }

    public static final class ConfigSection {

        public final HashMap<String, String> values = new HashMap<>();

        public final String get(String key) {
            return values.get(key);
        }
    }
}
