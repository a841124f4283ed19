/*
 * Turns stats requests into WorkManager jobs. Each entry point sets a fixed action on an Intent
 * and hands it to enqueueWork, which flattens the action and extras into work Data through
 * buildInputData. A stats config flag picks an async or a sync worker class, but both join one
 * unique work chain under the same name with APPEND, so jobs queue behind pending ones in order.
 * Only the Data reaches the workers; the Intent's target component is not carried over.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.calldorado.CalldoradoApplication;
import com.calldorado.stats.AsyncStatsCommunicationWorker;
import com.calldorado.stats.StatEventValidator;
import com.calldorado.stats.StatsCommunicationWorker;

import java.util.ArrayList;

public abstract class StatsEventEnqueuer {

    private static final String TAG = StatsEventEnqueuer.class.getSimpleName();
    private static final CharSequence firstMarker = "first";

    /**
     * Overwrites the caller's intent action in place; the event text travels in the event_string
     * extra, which the sync path reads for validation.
     */
    public static void insertStatEvent(Context context, Intent intent) {

        intent.setAction("com.calldorado.stats.action.insert_stat_event");

        ClogLogger.debug(TAG, "insertStatEvent = " + intent.getStringExtra("com.calldorado.stats.receiver.extra.event_string"));
        enqueueWork(context, intent);

    }

    /**
     * Fresh intent with no extras, so the worker receives only the action.
     */
    public static void enqueueInactivePing(Context context) {
        Intent in = new Intent(context, StatsEventEnqueuer.class);
        in.setAction("com.calldorado.stats.action.inactive_ping_event");
        ClogLogger.debug(TAG, "insertStatEvent - intent=" + in.toString());
        enqueueWork(context, in);


    }

    public static void enqueueStatArray(Context context, Intent intent) {
        intent.setAction("com.calldorado.stats.action.dispatch_stat_array_event_string");
        ClogLogger.debug(TAG, "insertStatArrayEvent - intent=" + intent.toString());
        enqueueWork(context, intent);
    }

    /**
     * Copies extras of type String, Boolean, Long, Integer, String[] or ArrayList, the last
     * converted as if it held Strings; null values and other types are skipped, though every key
     * is still logged. If anything throws, for example an ArrayList with non-String elements, it
     * returns null and the request is built without input data.
     */
    public static Data buildInputData(Intent intent) {

        Data.Builder builder = new Data.Builder()
                .putString("action", intent.getAction());

        try {

            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value == null) {
                        continue;
                    } else if (value instanceof String) {
                        builder.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        builder.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        builder.putLong(key, (Long) value);
                    } else if (value instanceof Integer) {
                        builder.putInt(key, (Integer) value);
                    } else if (value instanceof String[]) {
                        builder.putStringArray(key, (String[]) value);
                    } else if (value instanceof ArrayList) {
                        builder.putStringArray(key, ((ArrayList<String>) value).toArray(new String[0]));
                    }
                    ClogLogger.debug(TAG, key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

        return builder.build();

    }


    public static void enqueuePingEvent(Context context) {

        Intent intent = new Intent(context, StatsEventEnqueuer.class);
        intent.setAction("com.calldorado.stats.action.ping_event");
        ClogLogger.debug(TAG, "insertStatEvent - intent=" + intent.toString());
        enqueueWork(context, intent);
    }

    /**
     * All failures, including a config lookup failing, are swallowed, so a call can silently
     * enqueue nothing.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            if (CalldoradoApplication.getInstance(context).getConfigs().getStatsConfig().isAsyncStatsEnabled()) {


                Data inputData = buildInputData(intent);

                ClogLogger.debug(TAG, "async enqueue: " + intent.getAction());
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AsyncStatsCommunicationWorker.class);
                if (inputData != null) {
                    builder.setInputData(inputData);
                }


                // APPEND queues this request after any unfinished work named
                // cdo_stats_comm_worker, a chain the sync branch shares.
                WorkManager.getInstance(context)
                        .beginUniqueWork("cdo_stats_comm_worker", ExistingWorkPolicy.APPEND, builder.build())
                        .enqueue();

            } else {


                Data inputData = buildInputData(intent);
                ClogLogger.debug(TAG, "sync enqueue: " + intent.getAction());

                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(StatsCommunicationWorker.class);
                if (inputData != null) {
                    builder.setInputData(inputData);
                }
                try {
                    // The validity check only decides whether to log the event; the request is
                    // enqueued whether or not it passes.
                    if (StatEventValidator.isValidEvent(inputData.getString("com.calldorado.stats.receiver.extra.event_string"))) {

                        ClogLogger.verbose(TAG, "event to insert " + inputData.getString("com.calldorado.stats.receiver.extra.event_string"));
                    }

                } catch (Exception e) {

                    ClogLogger.error(TAG, "onHandleWork: Stat is invalid! " + inputData.getString("com.calldorado.stats.receiver.extra.event_string"));
                }


                WorkManager.getInstance(context)
                        .beginUniqueWork("cdo_stats_comm_worker", ExistingWorkPolicy.APPEND, builder.build())
                        .enqueue();

            }
        } catch (Exception ignored) {

        }
    }


    /**
     * The from label goes in as an extra, which buildInputData copies into Data under the same
     * key.
     */
    public static void enqueueDispatchEvent(Context context, String from) {

        Intent intent = new Intent(context, StatsEventEnqueuer.class);
        intent.setAction("com.calldorado.stats.action.dispatch_stat_event");
        intent.putExtra("from", from);
        enqueueWork(context, intent);
    }
}
