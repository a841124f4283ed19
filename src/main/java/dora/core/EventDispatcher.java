/*
 * Turns app events into stored records and ships them to a stats endpoint in batches. initialize
 * loads persisted state into SdkState, opens the Room event database, applies remote config and
 * starts either the handshake or install-source work. After that, sendEvent builds a PendingEvent,
 * enqueueEvents converts it to an EventRecord and hands it to a worker thread, saveAndSend inserts
 * it, and trySend decides whether to post the stored rows through sendBatch.
 * SdkState.flushInProgress is the shared guard: trySend and FlushTask set it before a send, and it
 * is cleared by every branch that does not send and by each response or failure callback in
 * sendBatch.
 */
package dora.core;

import android.content.Context;

import androidx.room.Room;

import com.android.installreferrer.api.InstallReferrerClient;
import com.calldorado.doralytics.sdk.DoraSDK;
import com.calldorado.doralytics.sdk.base.DoraEventValue;
import com.calldorado.doralytics.sdk.database.event.EventsDBHolder;
import com.calldorado.doralytics.sdk.network.StatsNetworkAPI;

import storage.DatabaseHolder;
import storage.EventRecord;

import events.AuthRequest;

import request.EventRequestBody;

import tracking.AdvertiserIdListener;
import tracking.EventUtils;
import tracking.InstallReferrerListener;
import tracking.InstallTracker;
import tracking.ReferrerResultListener;

import network.StatsClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public final class EventDispatcher {

    /**
     * Holds the EventDispatcher class lock, the same lock that trySend, sendBatch and FlushTask
     * use, so setup never interleaves with a flush.
     */
    public static synchronized void initialize(Context context, String appId, String appSecret, HashMap eventAttributes, DoraSDK.DoraCallback callback, DoraSDK.DoraConfigCallback configCallback) {
        if (context == null) {
            callback.onNotInitialized();
            return;
        }

        // The application context is kept because SdkState and RemoteConfig store it in singletons
        // that live as long as the process.
        context = context.getApplicationContext();
        SdkState sdkState = SdkState.INSTANCE;

        // While initializing stays true, later calls return here without redoing setup.
        if (sdkState.initializing) {
            return;
        }
        sdkState.initializing = true;

        // This call must come before everything below. It sets SdkState.prefs, which the setters
        // called from loadConfig write to, and it loads the handshakeDone and localConfigVersion
        // values that later checks read.
        sdkState.init(context, appId, appSecret);

        // Default attributes are accepted only before the handshake. More than 30 entries reports
        // onTooManyAttributes and keeps the previous defaults: 31 entries are rejected, 30 are
        // stored, and initialization continues either way.
        if (eventAttributes != null) {
            if (sdkState.handshakeDone == false) {
                if (eventAttributes.size() > 30) {
                    callback.onTooManyAttributes();
                } else {
                    sdkState.defaultAttributes = eventAttributes;
                }
            }
        }

        // fallbackToDestructiveMigration makes Room drop and recreate the tables when no migration
        // covers a schema change, so queued rows are lost instead of the open failing.
        EventsDBHolder database =
                Room.databaseBuilder(
                        context,
                        EventsDBHolder.class,
                        "dora_events")
                        .addMigrations(DatabaseHolder.migrations)
                        .fallbackToDestructiveMigration()
                        .build();

        // trySend, sendBatch, saveAndSend and FlushTask all read the database from this shared
        // holder.
        DatabaseHolder.INSTANCE.database = database;

        RemoteConfig remoteConfig = RemoteConfig.INSTANCE;
        // Locking the RemoteConfig singleton sets the context and callback together with the load
        // that reads them; loadConfig needs the context to open its preferences.
        synchronized (remoteConfig) {
            remoteConfig.context = context;
            remoteConfig.configCallback = configCallback;
            remoteConfig.loadConfig(false);
        }
        StatsClient client = StatsClient.INSTANCE;
        // With the handshake done, each install source is either requested fresh or patched. For
        // referrer and advertiser id, a flagged request wins and the patch runs only when no
        // request is flagged; the platform patch is decided on its own.
        if (sdkState.handshakeDone) {
            InstallTracker.InstallSource referrerType = InstallTracker.InstallSource.REFERRER;

            InstallTracker.InstallSource advertiserIdType = InstallTracker.InstallSource.ADVERTISER_ID;
            boolean requestReferrer = sdkState.shouldRequestReferrer;

            boolean requestAdvertiser = sdkState.shouldRequestAdvertiserId;

            boolean patchReferrer = sdkState.getPatchFlag(referrerType);

            boolean patchAdvertiser = sdkState.getPatchFlag(advertiserIdType);

            boolean patchPlatform = sdkState.getPatchFlag(InstallTracker.InstallSource.PLATFORM);

            if (requestReferrer) {
                ReferrerResultListener listener = new ReferrerResultListener();
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                referrerClient.startConnection(new InstallReferrerListener(referrerClient, listener));
            } else if (patchReferrer) {
                InstallTracker.patchSource(referrerType);
            }

            if (requestAdvertiser) {
                EventUtils.fetchAdvertiserId(context, new AdvertiserIdListener());
            } else if (patchAdvertiser) {
                InstallTracker.patchSource(advertiserIdType);
            }

            if (patchPlatform) {
                InstallTracker.patchSource(InstallTracker.InstallSource.PLATFORM);
            }

        } else {
            // Without a completed handshake none of the install-source work runs; performHandshake
            // is started instead.
            InstallTracker.performHandshake(context);
        }

        // A config request is due only once the minimum life has passed since the last request.
        // For example, configRequestTime 1,000,000 plus a minimum of 3,600,000 ms gives a
        // threshold of 4,600,000, and with both at 0 any current time triggers a request. The
        // minimum here is the value loadConfig has just set.
        long nowTime = System.currentTimeMillis();
        long nextConfigRequestTime = sdkState.configRequestTime + sdkState.minimumConfigRequestTime;
        if (nowTime > nextConfigRequestTime) {

            InstallTracker.requestConfig();
        }
    }

    /**
     * Not synchronized: it only checks, builds one PendingEvent and hands off, and all database
     * and network work happens later on a worker thread.
     */
    public static void sendEvent(String name, String category, DoraEventValue value, int quantity, HashMap attributes, DoraSDK.DoraCallback callback) {
        Timber.d("Preparing for send event name: %s", name);

        SdkState sdkState = SdkState.INSTANCE;

        // initialized is set at the end of SdkState.init, so events sent before initialize report
        // onNotInitialized and are dropped.
        if (!sdkState.initialized) {
            callback.onNotInitialized();
            return;
        }

        // A true result from validateEvent stops the send; the callback is passed to it and
        // nothing is queued.
        if (EventUtils.validateEvent(name, category, callback)) {
            return;
        }

        if (sdkState.isEventAllowed(name) == false) {
            callback.onEventNotAllowed(name);
            return;
        }

        List<PendingEvent> events = new ArrayList();
        // The constructor merges the global attributes at this moment, so later changes to them do
        // not reach this event.
        PendingEvent newEvent = new PendingEvent(name, category, value, quantity, attributes);
        events.add(newEvent);
        EventDispatcher.enqueueEvents(events, callback);
    }

    /**
     * Callers must set flushInProgress before calling, because this method never sets it. Once the
     * call is enqueued, only the response or failure callback clears the flag.
     */
    public static synchronized void sendBatch(List events) {

        SdkState sdkState = SdkState.INSTANCE;
        EventsDBHolder database = DatabaseHolder.INSTANCE.database;

        List eventRequests = EventUtils.toRequestEvents(events);

        StatsClient statsClient = StatsClient.INSTANCE;
        String appId = sdkState.appId;
        StatsNetworkAPI statsNetworkAPI = statsClient.statsNetworkAPI;
        AuthRequest authRequest = new AuthRequest();
        EventRequestBody eventBatch = new EventRequestBody(authRequest, eventRequests);
        Call call = statsNetworkAPI.sendEvents(sdkState.statsEndpointUrl, appId, eventBatch);

        // enqueue sends asynchronously and the class lock is released before any response arrives,
        // so flushInProgress, not the lock, keeps a second send from starting.
        call.enqueue(new Callback() {

            private final void handleResponse(Response response, EventsDBHolder database, List events, SdkState sdkState) {

                try {

                    // Only a successful response deletes the sent rows; on an error code they stay
                    // in the table and go out with a later flush.
                    if (response.isSuccessful()) {

                        database.eventDao().delete(events);
                        Timber.d("Successfully dispatched events");

                    } else {
                        Timber.d("Unsuccesfull response, code = %s", response.code());
                    }
                    // The flag is cleared on success and on error codes alike, so the next trySend
                    // or FlushTask can start a send.
                    sdkState.flushInProgress = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    sdkState.flushInProgress = false;
                    DoraSDK.reportError("DORA_ERROR", "e", "retrofit, send event response", e);
                    Timber.d("Error in event response, ex = %s", e.getMessage());
                }
            }


            @Override
            public void onResponse(Call call, Response response) {
                // Retrofit on Android delivers callbacks on the main thread and Room rejects
                // queries there by default, so the delete runs on a one-off thread. shutdown lets
                // that single task finish and then ends the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> handleResponse(response, database, events, sdkState));
                executor.shutdown();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Nothing was deleted, so the batch stays stored and is retried by a later flush.
                sdkState.flushInProgress = false;
                Timber.d("Failed to send event, error = %s", t.getMessage());
            }
        });
    }

    /**
     * Runs after the new records are already inserted. Every call restarts the idle timer before
     * anything else, even when it then returns early, so FlushTask fires emptyQueueSeconds after
     * the last call; for example, 60 gives a delay of 60,000 ms.
     */
    public static synchronized void trySend(List events, DoraSDK.DoraCallback callback) {

        SdkState sdkState = SdkState.INSTANCE;
        EventsDBHolder database = DatabaseHolder.INSTANCE.database;

        // A cancelled Timer cannot schedule again, so a fresh Timer replaces it.
        sdkState.emptyQueueTimer.cancel();
        sdkState.emptyQueueTimer = new Timer();
        FlushTask flushTask = new FlushTask();

        sdkState.emptyQueueTimer.schedule(flushTask, (long) sdkState.emptyQueueSeconds * 1000);

        // A send is already in flight, so this call only reschedules the timer and its rows wait
        // for the next flush.
        if (!sdkState.flushInProgress) {
            sdkState.flushInProgress = true;
        } else {
            return;
        }

        long timeNow = System.currentTimeMillis();
        // Expired rows are purged before the read so they are neither counted nor sent.
        database.eventDao().deleteExpired(timeNow);


        // Throttling and the limit of 50 events per call are checked against this call's events
        // only. Both report through the callback and clear the flag, leaving the inserted rows
        // stored.
        if (EventUtils.isThrottled(events.size())) {
            callback.onEventLimitReached();
            sdkState.flushInProgress = false;
        } else if (events.size() > 50) {
            callback.onTooManyEvents();
            sdkState.flushInProgress = false;
        } else {
            // getAll includes the rows that saveAndSend inserted just before this call.
            List storedEvents = database.eventDao().getAll();

            if (storedEvents.size() != 0) {
                // A batch goes out only when enough rows are stored. With eventBatchSize 5 and 3
                // stored rows nothing is sent here, and the idle FlushTask later sends all 3
                // regardless of batch size.
                if (storedEvents.size() >= sdkState.eventBatchSize) {
                    int eventsToday = sdkState.eventsToday;
                    // The daily counter grows by this call's event count, not by the number of
                    // rows sent: 40 today plus 1 new event gives 41 even if the batch carries 5
                    // rows.
                    int newEventCount = eventsToday + events.size();
                    sdkState.setEventsToday(newEventCount);

                    EventDispatcher.sendBatch(storedEvents);

                } else {
                    //We don't have enough events to send batch
                    sdkState.flushInProgress = false;
                }
            } else {
                sdkState.flushInProgress = false;
            }
        }
    }

    /**
     * Runs on the worker thread started by enqueueEvents. The insert must come first because
     * trySend reads its batch back from the table. Any exception is caught and reported, and rows
     * already inserted stay for a later flush.
     */
    public static void saveAndSend(List events, DoraSDK.DoraCallback callback) {
        try {

            SdkState sdkState = SdkState.INSTANCE;
            EventsDBHolder database = DatabaseHolder.INSTANCE.database;

            database.eventDao().insert(events);

            EventDispatcher.trySend(events, callback);

        } catch (Exception e) {

            e.printStackTrace();
            DoraSDK.reportError("DORA_ERROR", "e", "send event, saving event in DB and sending", e);
        }
    }

    /**
     * Builds each EventRecord on the calling thread, then runs storage and sending on a new
     * single-thread executor whose shutdown lets that one task finish.
     */
    public static void enqueueEvents(List preppedEvents, DoraSDK.DoraCallback callback) {
        SdkState sdkState = SdkState.INSTANCE;

        List eventRecords = new ArrayList();

        Iterator it = preppedEvents.iterator();
        while (it.hasNext()) {
            PendingEvent ev = (PendingEvent) it.next();
            long timeNow = System.currentTimeMillis();
            EventRecord eventRecord = new EventRecord();
            eventRecord.name = ev.name;
            eventRecord.category = ev.category;
            // A null value leaves valueString and valueNumerical at their defaults.
            if (ev.value != null) {
                eventRecord.valueString = ev.value.getStringValue();
                eventRecord.valueNumerical = ev.value.getNumericValue();
            }
            eventRecord.quantity = ev.quantity;
            eventRecord.timestamp = timeNow;

            // 7,889,400,000 ms is 91.3125 days after the event time.
            eventRecord.deleteTimestamp = timeNow + 7_889_400_000L; //Add 3 months in milliseconds as default

            String configVersion = sdkState.localConfigVersion;
            eventRecord.localConfigVersion = configVersion;

            // Every attribute key and value must be a String, or the casts below throw on this
            // thread before anything is queued. For example, {"a":"1","b":"2"} becomes
            // "a":"1","b":"2", with a trailing comma, no braces, and entries in HashMap iteration
            // order.
            if (!ev.attributes.isEmpty()) {
                HashMap thisEventAttributes = ev.attributes;
                // Attributes are stored as "key":"value", pairs
                StringBuilder ownSb = new StringBuilder();
                Iterator attrIterator = thisEventAttributes.entrySet().iterator();
                while (attrIterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) attrIterator.next();
                    String key = (String) pair.getKey();
                    String value = (String) pair.getValue();

                    ownSb.append("\"");
                    ownSb.append(key);
                    ownSb.append("\"");
                    ownSb.append(":");
                    ownSb.append("\"");
                    ownSb.append(value);
                    ownSb.append("\"");
                    ownSb.append(",");

                }

                eventRecord.attrData = ownSb.toString();
            }
            eventRecords.add(eventRecord);
        }


        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> saveAndSend(eventRecords, callback));
        executor.shutdown();
    }

}
