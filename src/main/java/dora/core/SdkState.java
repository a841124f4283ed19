/*
 * Process-wide SDK state, held in an enum singleton and mirrored in the doraSdk preferences. init
 * loads the client key, handshake and install-source flags, counters, remote-config values and
 * whitelist from preferences. Most setters then update a field and write it back with apply, which
 * saves asynchronously. The singleton also owns the idle-queue and handshake-retry timers and the
 * flushInProgress guard that EventDispatcher and FlushTask share.
 */
package dora.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.calldorado.doralytics.sdk.DoraSDK;

import logging.DebugTree;

import tracking.InstallTracker;

import payload.DevicePlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import timber.log.Timber;

public enum SdkState {

    INSTANCE;

    public Context context;
    public String appId;
    public String appSecret;
    public SharedPreferences prefs;
    public boolean initialized;
    /**
     * volatile makes a write from one thread visible to the check in EventDispatcher.initialize on
     * another.
     */
    public volatile boolean initializing;
    public String clientKey;
    public boolean handshakeDone;
    public String localConfigVersion;
    public String campaignName;
    /**
     * Global attributes, copied into each PendingEvent through getEventAttributes;
     * defaultAttributes below is the map that EventDispatcher.initialize fills.
     */
    public HashMap pendingAttributes;
    public HashMap defaultAttributes;
    public DoraSDK.CampaignCallback campaignCallback;
    public DevicePlatform campaignStore;
    public boolean shouldRequestReferrer;
    public boolean shouldRequestAdvertiserId;
    public boolean shouldPatchReferrer;
    public boolean shouldPatchAdvertiserId;
    /**
     * Never read from or written to preferences, so it starts false in each process until
     * setPatchFlag sets it.
     */
    public boolean shouldPatchPlatform;
    public int eventsToday;
    public int lastSavedDayNr;
    //Remote config stuff
    public int eventBatchSize;
    public int emptyQueueSeconds;
    /**
     * trySend replaces this Timer instead of reusing it, because a cancelled Timer cannot schedule
     * again.
     */
    public Timer emptyQueueTimer = new Timer();
    public int clientPostRetrySeconds;
    public Timer retryTimer = new Timer();
    public long configRequestTime;
    public boolean configured;
    public long minimumConfigRequestTime;
    /**
     * An empty list allows every event name.
     */
    public List eventWhiteList = new ArrayList();
    public String statsBaseUrl;
    public String statsEndpointUrl;

    public boolean eventsPaused;

    public final HashMap<String, String> getDefaultAttributes() {
        return this.defaultAttributes;
    }

    public final HashMap<String, String> getEventAttributes() {
        return this.pendingAttributes;
    }

    /**
     * Replaces the installation key both in memory and in preferences, so later inits read the new
     * value.
     */
    public final void regenerateClientKey() {
        String newKey = UUID.randomUUID().toString();
        clientKey = newKey;
        prefs.edit().putString("client_key", newKey).apply();
    }

    public final void markHandshakeDone() {
        this.handshakeDone = true;
        prefs.edit().putBoolean("isHandshake", this.handshakeDone).apply();
    }

    /**
     * Must run before any setter here, since every setter writes through prefs, which is assigned
     * here.
     */
    public final void init(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
        prefs = context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE);

        // "0" marks a missing key, so a fresh install gets a random UUID that is stored once and
        // reused by every later init.
        String key = prefs.getString("client_key", "0");
        if (key.equals("0")) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("client_key", key).apply();
        }
        this.clientKey = key;

        this.handshakeDone = prefs.getBoolean("isHandshake", false);
        this.shouldRequestReferrer = prefs.getBoolean("shouldRequestReferrer", false);
        this.shouldPatchReferrer = prefs.getBoolean("shouldPatchReferrer", false);
        this.shouldRequestAdvertiserId = prefs.getBoolean("shouldRequestAdvertiserId", false);
        this.shouldPatchAdvertiserId = prefs.getBoolean("shouldPatchAdvertiserId", false);
        this.lastSavedDayNr = prefs.getInt("lastSavedDayNr", 0);
        this.eventsToday = prefs.getInt("numberOfEventsToday", 0);
        // These stored values hold only until loadConfig, which EventDispatcher.initialize runs
        // right after init, overwrites batch size, queue time and retry time.
        this.eventBatchSize = prefs.getInt("eventBatchSize", 1);
        this.emptyQueueSeconds = prefs.getInt("timeToEmptyEventQueueInSeconds", 60);
        this.clientPostRetrySeconds = prefs.getInt("timeToRetryClientPostInSeconds", 60);
        this.configRequestTime = prefs.getLong("configRequestTime", 0);
        this.minimumConfigRequestTime = prefs.getLong("minimumConfigRequestTimeInMilliseconds", 0);
        this.localConfigVersion = prefs.getString("localConfigVersion", "0");
        this.campaignName = prefs.getString("campaignName", "");
        this.statsBaseUrl = prefs.getString("statsBaseUrl", "https://api.analytics.example");
        this.statsEndpointUrl = prefs.getString("statsEndpointUrl", "/v1/stats");
        String eventWhiteListString = prefs.getString("eventWhiteListString", "");
        // split does not trim, so "a, b" yields "a" and " b", and isEventAllowed compares names
        // exactly.
        if (eventWhiteListString != null && eventWhiteListString.isEmpty() == false) {
            this.eventWhiteList = Arrays.asList(eventWhiteListString.split(","));
        }

        boolean isDebugModeOn = prefs.getBoolean("isDebugModeOn", false);
        if (isDebugModeOn) {
            Timber.g(new DebugTree());
        }

        campaignStore = new DevicePlatform(context);

        // Set only after everything above has loaded, so sendEvent refuses events until then.
        this.initialized = true;
    }

    /**
     * trySend and FlushTask set this under the EventDispatcher class lock before a send. It is
     * cleared by each branch that does not send and by the sendBatch callbacks.
     */
    public boolean flushInProgress;

    public final void setEventBatchSize(int batchSize) {
        this.eventBatchSize = batchSize;
        prefs.edit().putInt("eventBatchSize", this.eventBatchSize).apply();
    }

    public final void setEmptyQueueSeconds(int emptyQueueSeconds) {
        this.emptyQueueSeconds = emptyQueueSeconds;
        prefs.edit().putInt("timeToEmptyEventQueueInSeconds", this.emptyQueueSeconds).apply();
    }

    public final void setClientPostRetrySeconds(int clientPostRetrySeconds) {
        this.clientPostRetrySeconds = clientPostRetrySeconds;
        prefs.edit().putInt("timeToRetryClientPostInSeconds", this.clientPostRetrySeconds).apply();
    }

    /**
     * Each call cancels any pending retry and schedules one handshake after
     * clientPostRetrySeconds; 60 gives 60,000 ms. Casting to long before multiplying keeps large
     * values from overflowing int.
     */
    public final void restartRetryTimer() {
        retryTimer.cancel();
        retryTimer = new Timer();
        TimerTask retryTask = new TimerTask() {

            @Override
            public void run() {
                InstallTracker.performHandshake(SdkState.this.context);
            }
        };
        retryTimer.schedule(retryTask, (long) this.clientPostRetrySeconds * 1000);
    }

    public final void setConfigRequestTime(long configRequestTime) {
        this.configRequestTime = configRequestTime;
        prefs.edit().putLong("configRequestTime", this.configRequestTime).apply();
    }

    public final void setMinimumConfigRequestTime(long minimumConfigRequestTime) {
        this.minimumConfigRequestTime = minimumConfigRequestTime;
        prefs.edit().putLong("minimumConfigRequestTimeInMilliseconds", this.minimumConfigRequestTime).apply();
    }

    /**
     * An empty whitelist allows every name and "caught_error" always passes; with ["a","b"], "c"
     * is refused.
     */
    public final boolean isEventAllowed(String eventName) {
        if (eventWhiteList.isEmpty() || eventName.equals("caught_error")) {
            return true;
        }

        return (eventWhiteList.contains(eventName));

    }

    public final void setRequestFlag(InstallTracker.InstallSource type, boolean shouldRequest) {

        switch (type) {
            case REFERRER: {
                this.shouldRequestReferrer = shouldRequest;
                prefs.edit().putBoolean("shouldRequestReferrer", this.shouldRequestReferrer).apply();
                break;
            }
            case ADVERTISER_ID: {
                this.shouldRequestAdvertiserId = shouldRequest;
                prefs.edit().putBoolean("shouldRequestAdvertiserId", this.shouldRequestAdvertiserId).apply();
                break;
            }
            //Platform has always false request flag
            case PLATFORM: {
                break;
            }
        }
    }

    public final boolean getPatchFlag(InstallTracker.InstallSource type) {
        boolean patchFlag = false;
        switch (type) {
            case REFERRER: {
                patchFlag = this.shouldPatchReferrer;
                break;
            }
            case ADVERTISER_ID: {
                patchFlag = this.shouldPatchAdvertiserId;
                break;
            }
            case PLATFORM: {
                patchFlag = this.shouldPatchPlatform;
                break;
            }
        }
        return patchFlag;
    }

    /**
     * The platform flag is kept in memory only, while the referrer and advertiser flags are also
     * persisted.
     */
    public final void setPatchFlag(InstallTracker.InstallSource type, boolean shouldPatch) {

        switch (type) {
            case REFERRER: {
                this.shouldPatchReferrer = shouldPatch;
                prefs.edit().putBoolean("shouldPatchReferrer", this.shouldPatchReferrer).apply();
                break;
            }
            case ADVERTISER_ID: {
                this.shouldPatchAdvertiserId = shouldPatch;
                prefs.edit().putBoolean("shouldPatchAdvertiserId", this.shouldPatchAdvertiserId).apply();
                break;
            }
            case PLATFORM: {
                this.shouldPatchPlatform = shouldPatch;
                break;
            }
        }
    }

    /**
     * Only the referrer and advertiser id have a stored value; the platform case writes nothing.
     */
    public final void saveSourceValue(InstallTracker.InstallSource type, String sourceId) {

        switch (type) {
            case REFERRER: {
                prefs.edit().putString("referrerUrl", sourceId).apply();
                break;
            }
            case ADVERTISER_ID: {
                prefs.edit().putString("advertiser_id", sourceId).apply();
                break;
            }
            case PLATFORM: {
                break;
            }
        }
    }

    /**
     * Removing the key makes getSourceValue fall back to "0".
     */
    public final void clearSource(InstallTracker.InstallSource type) {

        switch (type) {
            case REFERRER: {
                prefs.edit().remove("referrerUrl").apply();
                break;
            }
            case ADVERTISER_ID: {
                prefs.edit().remove("advertiser_id").apply();
                break;
            }
            case PLATFORM: {
                break;
            }
        }
    }

    //Get the stored source value, or "0" when none is stored
    public final String getSourceValue(InstallTracker.InstallSource type) {
        String value = "0";

        switch (type) {
            case REFERRER: {
                value = prefs.getString("referrerUrl", "0");
                break;
            }
            case ADVERTISER_ID: {
                value = prefs.getString("advertiser_id", "0");
                break;
            }
            //Platform doesn't have an id value to store
            case PLATFORM: {
                break;
            }
        }
        return value;
    }


    public final DevicePlatform getCampaignStore() {
        return this.campaignStore;
    }

    public final String getClientKey() {
        return this.clientKey;
    }

    public final String getAppSecret() {
        return this.appSecret;
    }

    /**
     * Persisted at once so the count survives a restart; trySend adds each call's event count
     * here.
     */
    public final void setEventsToday(int eventsToday) {
        this.eventsToday = eventsToday;
        prefs.edit().putInt("numberOfEventsToday", this.eventsToday).apply();
    }

    public final void setLastSavedDayNr(int lastSavedDayNr) {
        this.lastSavedDayNr = lastSavedDayNr;
        prefs.edit().putInt("lastSavedDayNr", this.lastSavedDayNr).apply();
    }

    /**
     * The string is persisted even when empty, but the in-memory list is replaced only for
     * non-empty input. An empty whitelist therefore takes effect at the next init, which reads the
     * empty string and leaves the list empty.
     */
    public final void setWhiteList(String whiteListCommaSeparated) {
        prefs.edit().putString("eventWhiteListString", whiteListCommaSeparated).apply();
        if (whiteListCommaSeparated != null && whiteListCommaSeparated.isEmpty() == false) {
            eventWhiteList = Arrays.asList(whiteListCommaSeparated.split(","));
        }
    }

    public final String getStatsBaseUrl() {
        return this.statsBaseUrl;
    }

    public final void setStatsBaseUrl(String statsBaseUrl) {
        // Both checks must pass; a rejected URL leaves the previous base URL unchanged in memory
        // and in preferences.
        if (Patterns.WEB_URL.matcher(statsBaseUrl).matches() && URLUtil.isValidUrl(statsBaseUrl)) {
            this.statsBaseUrl = statsBaseUrl;
            prefs.edit().putString("statsBaseUrl", this.statsBaseUrl).apply();
        } else {
            Timber.e("The remote stats base url is not valid, not saving");
        }
    }

    /**
     * Unlike the base URL, the endpoint path is stored without validation.
     */
    public final void setStatsEndpointUrl(String statsEndpointUrl) {
        this.statsEndpointUrl = statsEndpointUrl;
        prefs.edit().putString("statsEndpointUrl", this.statsEndpointUrl).apply();
    }
}
