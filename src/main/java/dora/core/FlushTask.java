/*
 * Timer task that trySend schedules to flush the stored queue after emptyQueueSeconds without a
 * new call. It takes the EventDispatcher class lock and the flushInProgress guard, then sends
 * every stored row through sendBatch, skipping the batch-size and per-call limits.
 */
package dora.core;

import com.calldorado.doralytics.sdk.database.event.EventsDBHolder;

import storage.DatabaseHolder;

import tracking.EventUtils;

import java.util.List;
import java.util.TimerTask;

public final class FlushTask extends TimerTask {

    @Override
    public final void run() {

        synchronized (EventDispatcher.class) {

            SdkState sdkState = SdkState.INSTANCE;

            EventsDBHolder database = DatabaseHolder.INSTANCE.database;

            if (!sdkState.flushInProgress) {
                sdkState.flushInProgress = true;
                long timeNow = System.currentTimeMillis();
                database.eventDao().deleteExpired(timeNow);

                // isThrottled(0) checks the limit without counting new events; a throttled or
                // empty queue clears the flag again.
                if (!EventUtils.isThrottled(0)) {

                    List storedEvents = database.eventDao().getAll();
                    if (storedEvents.size() != 0) {
                        EventDispatcher.sendBatch(storedEvents);
                    } else {
                        sdkState.flushInProgress = false;
                    }
                } else {
                    sdkState.flushInProgress = false;
                }
            }
        }
    }
}
