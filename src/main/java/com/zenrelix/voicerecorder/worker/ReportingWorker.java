package com.zenrelix.voicerecorder.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrelix.voicerecorder.util.Preferences;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * ReportingWorker is a class responsible for handling reporting tasks using WorkManager.
 * This class schedules and executes reporting tasks at specific time intervals.
 */
public class ReportingWorker extends Worker {

    /**
     * Constructs a new ReportingWorker with the given parameters.
     *
     * @param context The application context
     * @param params  The parameters for the worker
     */
    public ReportingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Checks if two timestamps represent the same day in UTC.
     *
     * @param time1 The first timestamp
     * @param time2 The second timestamp
     * @return true if both timestamps are on the same day, false otherwise
     */
    public static boolean isSameDay(long time1, long time2) {
        // Both calendars use UTC, so day boundaries follow UTC and not the device's local time.
        Calendar calendar1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calendar2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar1.setTimeInMillis(time1);
        calendar2.setTimeInMillis(time2);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Schedules reports for predefined durations after the first installation.
     *
     * @param context The application context
     */
    private static void scheduleReports(Context context) {
        // Predefined durations after first install: immediate, 1 day, 7 days, 14 days, 30 days, 45 days, 60 days,
        long time = Preferences.getInstallDate(context);
        // Offsets in days from install day; each reported milestone is stored as "DAY_n".
        int[] daysAfterInstall = {0, 1, 7, 14, 30, 45, 60};
        long currentTimeMillis = System.currentTimeMillis();

        Calendar installCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        installCalendar.setTimeInMillis(time);
        // Milestones fall at 23:00 UTC. For example, an install at 10:00 UTC on day X makes
        // milestone 7 fall at 23:00 UTC on day X+7.
        installCalendar.set(Calendar.HOUR_OF_DAY, 23);
        installCalendar.set(Calendar.MINUTE, 0);
        installCalendar.set(Calendar.SECOND, 0);
        installCalendar.set(Calendar.MILLISECOND, 0);

        for (int day : daysAfterInstall) {
            // Each loop pass rereads the completed set, so steps already recorded by doWork are
            // skipped.
            long dayAfterInstallMillis = installCalendar.getTimeInMillis() + day * TimeUnit.DAYS.toMillis(1);

            SharedPreferences preferences = context.getSharedPreferences("ReportingWorkerPrefs", Context.MODE_PRIVATE);
            Set<String> completedSteps = new HashSet<>(preferences.getStringSet("ReportingStepCompleted", new HashSet<>()));
            if (completedSteps.contains("DAY_" + day)) {
                continue;
            }

            long initialDelay = dayAfterInstallMillis - currentTimeMillis;
            // On the UTC install day, only the first milestone not yet done is scheduled. A delay
            // that has already passed becomes 100 ms so the report still runs.
            if (isSameDay(time, currentTimeMillis)) {
                // Schedule immediate report creation
                // Handle delay of e.g. -30 seconds:
                long executeAfterMs = 100;
                if (initialDelay > 0) {
                    executeAfterMs = initialDelay;
                }
                enqueueReport(context, executeAfterMs, day);

                // Only one milestone is ever pending; doWork schedules the next one after it runs.
                return;
            }

            // Milestones whose time has already passed without running are skipped for good, never
            // caught up.
            if (currentTimeMillis < dayAfterInstallMillis) {
                enqueueReport(context, initialDelay, day);

                return;
            }
        }
    }

    /**
     * Enqueues a new report with the specified delay and day offset.
     *
     * @param context  The application context
     * @param delay    The delay in milliseconds before the report is executed
     * @param dayOffset The offset of days from the initial installation
     */
    public static void enqueueReport(Context context, long delay, long dayOffset) {
        // A delay of zero or less enqueues nothing.
        if (delay > 0) {
            Data inputData = new Data.Builder()
                    .putLong("day_param", dayOffset) // Add the day parameter
                    .build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ReportingWorker.class)
                    .setInputData(inputData)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .build();

            // Unique name with REPLACE means a new schedule cancels any pending report and
            // replaces it.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("REPORTING_WORKER", ExistingWorkPolicy.REPLACE, workRequest);
        }
    }

    /**
     * Starts the reporting process by scheduling reports.
     *
     * @param context The application context
     */
    public static void startReporting(Context context) {
        try {
            scheduleReports(context);
        } catch (Throwable t) {
            // Any scheduling error is logged and swallowed so that a caller never fails on it.
            Log.e("ReportingWorker", "", t);
        }
    }

    /**
     * Performs the reporting work and reschedules it if necessary.
     *
     * @return The result of the work.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            // If day_param is absent it reads -1, so nothing is logged and the worker only
            // reschedules.
            long dayParam = getInputData().getLong("day_param", -1);
            if (dayParam >= 0) {
                // Report to Firebase Analytics
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.logEvent("DAY_" + dayParam, null);

                // Save the successful execution
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("ReportingWorkerPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // A copy is made because the set returned by getStringSet must not be changed in
                // place.
                Set<String> completedSteps = new HashSet<>(preferences.getStringSet("ReportingStepCompleted", new HashSet<>()));
                completedSteps.add("DAY_" + dayParam);
                editor.putStringSet("ReportingStepCompleted", completedSteps).apply();
            }

            // Reschedule the next report
            scheduleReports(getApplicationContext());
        } catch (Throwable t) {
            Log.e("ReportingWorker", "", t);
        }

        // Always succeeds, so a failed report is never retried by WorkManager.
        return Result.success();
    }
}
