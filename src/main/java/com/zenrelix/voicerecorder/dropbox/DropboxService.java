/*
 * Uploads recordings to Dropbox one at a time from a tape QueueFile named "queue-file" in app
 * storage, where each entry is a local file path. enqueueUpload starts the job only when the
 * static uploadRunning flag is clear. onHandleWork then peeks at the head path, uploads the file,
 * and removes the entry only after success, looping until the queue is empty. An invalid token
 * unlinks Dropbox, a missing file drops its entry, and any other failure drops the entry only when
 * Preferences.canUploadToDropbox(1, ...) returns false.
 */
package com.zenrelix.voicerecorder.dropbox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.WriteMode;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.NotificationUtil;
import com.zenrelix.voicerecorder.util.Preferences;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DropboxService extends MyJobIntentService {
    public static String TAG = "DropboxService";
    /**
     * Set by enqueueUpload, it keeps the worker loop going. It is cleared when the queue is empty
     * and again in finally, so a later enqueue can start a new run.
     */
    static boolean uploadRunning = false;

    /**
     * Unlike popQueuedFilePath this never calls remove(), so the entry stays queued. Returns null on
     * any error or when no bytes come back.
     */
    private String peekQueuedFilePath() {
        String filepath = null;
        try {
            File qFile = new File(getFilesDir(), "queue-file");
            // Each call opens and closes the queue file, so no handle is held between calls.
            QueueFile queue = new QueueFile(qFile);
            byte[] result = queue.peek();
            queue.close();
            if (result != null) {
                filepath = new String(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filepath;
    }

    /**
     * On an empty queue peek() returns null, so new String throws and null comes back without
     * anything being removed.
     */
    private String popQueuedFilePath() {
        String filepath = null;
        try {
            File qFile = new File(getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(qFile);
            byte[] result = queue.peek();
            filepath = new String(result);
            queue.remove(); // Remove oldest element
            queue.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return filepath;
    }

    public static void enqueueUpload(Context context) {
        // No job is enqueued while a run is active; the running loop still reaches newly queued
        // paths because it keeps peeking until the queue is empty.
        if (uploadRunning) {
            Log.i(TAG, "alreadyRunning is true, abandoning....");
            return;
        }
        uploadRunning = true;

        // The Intent carries nothing, because the queue file holds the work; 1012 is the job id
        // given to JobIntentService.
        JobIntentService.enqueueWork(context, DropboxService.class, 1012, new Intent());
    }

    @Override
    public void onHandleWork(Intent intent) {
        File file = null;
        boolean broadcastFiles = false;
        try {
            if (LogConfig.verboseEnabled) {
                Log.d(TAG, "onHandleWork");
            }
            if (LogConfig.verboseEnabled) {
                Log.d(TAG, "Starting upload....");
            }
            // Rebuilds the client only when the stored token differs from the one the factory last
            // used.
            DropboxClientFactory.init(Preferences.getDropboxAccessToken());
            while (uploadRunning) {
                String queuedPath = peekQueuedFilePath();
                // A null or empty head ends the loop, and null also covers a failed peek.
                if (queuedPath != null && queuedPath.length() > 0) {
                    if (LogConfig.verboseEnabled) {
                        Log.d(TAG, "Found file for upload: " + queuedPath);
                    }
                    InputStream inputStream = new FileInputStream(queuedPath);
                    DbxClientV2Base client = DropboxClientFactory.getClient();
                    String folder = "/favorites";
                    file = new File(queuedPath);
                    // Paths containing /voicex/allrecordings/ go to /allrecordings and all others
                    // go to /favorites. For example, .../voicex/allrecordings/rec1 uploads to
                    // /allrecordings/rec1.
                    if (queuedPath.contains("/voicex/allrecordings/")) {
                        folder = "/allrecordings";
                    }
                    try {
                        // OVERWRITE replaces a Dropbox file of the same name, so uploading an
                        // entry that is still queued again does not hit a name conflict.
                        client.files()
                                .uploadBuilder(folder + "/" + file.getName())
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    // The entry is removed only after the upload returns, so a failure leaves it
                    // at the head for a later run.
                    popQueuedFilePath();
                    broadcastFiles = true;
                    FileUtil.markRecordingSynced(file.getName());
                    Preferences.canUploadToDropbox(0, DropboxService.this);
                    if (LogConfig.verboseEnabled) {
                        Log.d(TAG, "File uploaded to Dropbox:" + queuedPath);
                    }
                } else {
                    if (LogConfig.verboseEnabled) {
                        Log.d(TAG, "Nothing to upload, out a here...");
                    }
                    uploadRunning = false;
                }
            }
        } catch (InvalidAccessTokenException ex) {
            ex.printStackTrace();
            // A rejected token unlinks the account and sets the error flag, but the entry stays
            // queued.
            Preferences.setDropboxLinked(false);
            Preferences.setDropboxTokenError(true);
            Crashlytics.recordException(ex);
            NotificationUtil.showNotification(
                    10000,
                    getResources().getString(R.string.dropbox_error_notification));
        } catch (FileNotFoundException ex) {
            //There was a file, but no longer can be found
            popQueuedFilePath();
            ex.printStackTrace();
            Crashlytics.recordException(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.recordException(ex);

            // When this returns true, the entry stays at the head for a later run. When it returns
            // false, the user is notified, the entry is dropped, the recording is marked pending,
            // and the method is called again with 0.
            boolean retry = Preferences.canUploadToDropbox(1, DropboxService.this);
            if (!retry) {
                try {
                    NotificationUtil.showNotification(
                            10000,
                            getResources().getString(R.string.dropbox_error_notification));
                    Preferences.setDropboxTokenError(true);
                    popQueuedFilePath();
                    // file holds the last path reached in the loop, and it stays null if the error
                    // came before the first one.
                    if (file != null) {
                        FileUtil.markRecordingPending(file.getName());
                    }
                    Preferences.canUploadToDropbox(0, DropboxService.this);
                } catch (Exception ex2) {
                    ex2.printStackTrace();

                }
            }
        } finally {
            Log.i(TAG, "Exiting, alreadyrunning:" + uploadRunning);
            // Cleared on every exit so the next enqueueUpload can start a new run.
            uploadRunning = false;
            // The status is broadcast only when at least one upload succeeded.
            if (broadcastFiles) {
                FileUtil.getInstance().broadcastCurrentStatus();
            }
        }
    }
}
