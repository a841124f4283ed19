/*
 * Drains a persistent file queue of recording paths by uploading each file to Dropbox from a
 * WorkManager job that runs in the foreground. enqueueUpload schedules the job. doWork initialises
 * the Dropbox client, promotes itself to foreground, and then loops: peek the head path, upload
 * the file, and only afterwards remove the head and mark the recording synced. peekNextFilePath
 * and pollNextFilePath each open and close the queue file on their own, so the queue is the only
 * state carried between runs. The loop ends when the queue is empty or on the first exception, and
 * the catch blocks decide whether the failing entry is dropped or kept for a later run.
 */
package com.zenrelix.voicerecorder.worker;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.WriteMode;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.dropbox.DropboxClientFactory;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.NotificationHelper;
import com.zenrelix.voicerecorder.util.NotificationUtil;
import com.zenrelix.voicerecorder.util.Preferences;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DropBoxWorker extends Worker {
    /**
     * Serves both as the log tag and as the unique work name in enqueueUpload, so changing it also
     * changes which earlier run a new request is chained to.
     */
    public static String logTag = "DropBoxWorker";

    public DropBoxWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds an ongoing notification with the fixed id 102399 on channel "channel_04" that opens
     * VoiceRecorderActivity when tapped. The data sync service type is passed only on Android 10
     * (Q) and later, where the three-argument ForegroundInfo constructor exists.
     */
    @SuppressLint("NewApi")
    private ForegroundInfo createForegroundInfo() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, VoiceRecorderActivity.class);

        int sdk = android.os.Build.VERSION.SDK_INT;
        int flags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        // Channels are registered before the notification is built, because on Android 8 and later
        // a notification posted to an unregistered channel is not shown.
        NotificationHelper.create(context).createAllChannels();
        Notification notification = new NotificationCompat.Builder(context, "channel_04")
                .setSmallIcon(R.drawable.cloud_upload_icon)
                .setContentTitle(context.getString(R.string.uploading))
                .setContentText(context.getString(R.string.dont_close_app))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        if (sdk >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(102399, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(102399, notification);
        }
    }

    @SuppressLint("NewApi")
    @NonNull
    @Override
    public Result doWork() {
        // The loop runs while this is true and it becomes false only when the queue is empty. An
        // exception leaves the loop through a catch block instead.
        boolean success = true;
        // Set after each successful upload; it makes the finally block broadcast the new status.
        boolean fileUploaded = false;
        FileInputStream inputStream = null;
        // Declared outside the try so that the general catch can mark the file that failed as
        // pending.
        File fileToUpload = null;
        String fileToUploadPath = null;

        try {
            if (LogConfig.verboseEnabled) {
                Log.d(logTag, "Starting upload....");
            }
            DropboxClientFactory.init(Preferences.getDropboxAccessToken());

            // The returned future is not awaited, so uploading starts while the promotion to
            // foreground may still be in progress.
            setForegroundAsync(createForegroundInfo());

            // Upload queued files until the queue is empty
            while (success) {
                // Uses peek rather than poll, so the path stays at the head until the upload
                // finishes. If the process dies mid-upload, the same file is tried again on the
                // next run. An empty or unreadable queue gives null, which ends the loop.
                fileToUploadPath = peekNextFilePath();
                if (fileToUploadPath != null && fileToUploadPath.length() > 0) {
                    if (LogConfig.verboseEnabled) {
                        Log.d(logTag, "Found file for upload: " + fileToUploadPath);
                    }
                    inputStream = new FileInputStream(fileToUploadPath);
                    DbxClientV2Base dbxClient = DropboxClientFactory.getClient();
                    // The folder is chosen from the local path. For example,
                    // ".../voicex/allrecordings/a.m4a" goes to "/allrecordings/a.m4a" and any
                    // other path goes to "/favorites/<name>". Only the file name is kept, so
                    // same-named files in one group map to one remote path.
                    String uploadFolderPath = "/favorites";
                    if (fileToUploadPath.contains("/voicex/allrecordings/")) {
                        uploadFolderPath = "/allrecordings";
                    }
                    fileToUpload = new File(fileToUploadPath);

                    try {
                        // OVERWRITE replaces a remote file of the same name instead of failing or
                        // renaming, so re-uploading after an interrupted run does not create a
                        // duplicate.
                        dbxClient.files().uploadBuilder(uploadFolderPath + "/" + fileToUpload.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                    } finally {
                        // The stream is closed even when the upload throws, and the exception
                        // still reaches the outer catch blocks.
                        inputStream.close();
                    }
                    // Remove pointer
                    pollNextFilePath();
                    fileUploaded = true;
                    FileUtil.markRecordingSynced(fileToUpload.getName());
                    // Called with 0 after each success and with 1 in the general catch. The
                    // boolean returned by the call with 1 decides whether the failing entry is
                    // kept.
                    Preferences.canUploadToDropbox(0, App.getInstance());
                    if (LogConfig.verboseEnabled) {
                        Log.d(logTag, "File uploaded to Dropbox:" + fileToUploadPath);
                    }
                } else {
                    if (LogConfig.verboseEnabled) {
                        Log.d(logTag, "Nothing to upload, out a here...");
                    }
                    success = false;
                }
            }
        } catch (InvalidAccessTokenException e) {
            // The entry stays in the queue. Dropbox is marked unlinked and the token error is
            // flagged, so the file waits for a later run.
            e.printStackTrace();
            Preferences.setDropboxLinked(false);
            Preferences.setDropboxTokenError(true);
            Crashlytics.recordException(e);
            NotificationUtil.showNotification(10000, App.getInstance().getResources().getString(R.string.error_uploading));
        } catch (FileNotFoundException e) {
            // A missing file can never be uploaded, so its path is removed. The remaining entries
            // wait for the next run, since the loop has already ended.
            pollNextFilePath();
            e.printStackTrace();
            Crashlytics.recordException(e);
        } catch (Throwable e) {
            e.printStackTrace();
            Crashlytics.recordException(e);
            // A true result keeps the entry at the head for the next run. A false result drops it,
            // marks the recording pending, shows the error and calls again with 0.
            boolean shouldRetry = Preferences.canUploadToDropbox(1, App.getInstance());
            if (!shouldRetry) {
                try {
                    NotificationUtil.showNotification(10000, App.getInstance().getResources().getString(R.string.error_uploading));
                    Preferences.setDropboxTokenError(true);
                    pollNextFilePath();
                    if (fileToUpload != null) {
                        FileUtil.markRecordingPending(fileToUpload.getName());
                    }
                    Preferences.canUploadToDropbox(0, App.getInstance());
                } catch (Exception err) {
                    // Failures during this cleanup are only recorded, so they do not escape
                    // doWork.
                    Crashlytics.recordException(err);
                }
            }
        } finally {
            Log.i(logTag, "Exiting, alreadyrunning:" + success);
            // Runs on every exit path. The status is broadcast if at least one file was uploaded
            // in this run, even if a later one failed.
            if (fileUploaded) {
                FileUtil.getInstance().broadcastCurrentStatus();
            }
        }

        // Both branches return success, so WorkManager never retries this request itself. Entries
        // left in the queue wait for the next enqueueUpload.
        return success ? Result.success() : Result.success();
    }

    /**
     * Returns the same notification and id as createForegroundInfo as an already-completed future.
     * WorkManager can ask for it when running expedited work on Android versions before 12.
     */
    @SuppressLint("NewApi")
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, VoiceRecorderActivity.class);

        int sdk = android.os.Build.VERSION.SDK_INT;
        int flags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        NotificationHelper.create(context).createAllChannels();
        Notification notification = new NotificationCompat.Builder(context, "channel_04")
                .setSmallIcon(R.drawable.cloud_upload_icon)
                .setContentTitle(context.getString(R.string.uploading))
                .setContentText(context.getString(R.string.dont_close_app))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        if (sdk >= Build.VERSION_CODES.Q) {
            return Futures.immediateFuture(new ForegroundInfo(102399, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC));
        }
        return Futures.immediateFuture(new ForegroundInfo(102399, notification));
    }

    /**
     * Reads the head without removing it and closes the queue again. The bytes are decoded with
     * the platform default charset. Any error is printed and turned into null, which doWork treats
     * like an empty queue.
     */
    private String peekNextFilePath() {
        try {
            File file = new File(App.getInstance().getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(file);
            byte[] byteArray = queue.peek();
            queue.close();
            if (byteArray != null) {
                return new String(byteArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads and removes the head within a single open of the file. On an empty queue peek gives
     * null, so the String constructor throws and null is returned with nothing removed.
     */
    private String pollNextFilePath() {
        try {
            File file = new File(App.getInstance().getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(file);
            byte[] byteArray = queue.peek();
            String filePath = new String(byteArray);
            queue.remove();
            queue.close();
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The job is expedited when quota allows and otherwise runs as ordinary work. One run at a
     * time: a new run waits for the one in progress and then uploads what is left.
     */
    public static void enqueueUpload(Context context) {
        OneTimeWorkRequest uploadRequest = new OneTimeWorkRequest.Builder(DropBoxWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        // If the earlier run failed or was cancelled, APPEND_OR_REPLACE starts a new chain instead
        // of appending to it, so one failed run does not block later uploads.
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(logTag, ExistingWorkPolicy.APPEND_OR_REPLACE, uploadRequest);
    }
}
