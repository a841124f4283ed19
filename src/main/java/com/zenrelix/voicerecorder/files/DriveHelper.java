/*
 * Queues recordings for Google Drive upload by appending each file's absolute path to a Tape
 * QueueFile named queue-file-gdrive in the app's private files directory, then starting
 * GoogleDriveService to work through it. Callers reach it through the lazily created singleton,
 * and isQueueEmpty reopens the same file to report whether work remains.
 */
package com.zenrelix.voicerecorder.files;

import android.util.Log;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.googledrive.GoogleDriveService;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;

public class DriveHelper {

    private static DriveHelper instance = null;

    private DriveHelper() {
    }

    public static DriveHelper getInstance() {
        if (instance == null) {
            instance = new DriveHelper();
        }
        return instance;
    }

    public boolean isQueueEmpty() {
        // Defaults to true, so a queue file that cannot be opened is reported as empty.
        boolean result = true;
        File mQueueFile = new File(App.getInstance().getFilesDir(), "queue-file-gdrive");
        try {
            QueueFile q = new QueueFile(mQueueFile);
            result = q.isEmpty();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void addToUploadQueue(File file) {
        File mQueueFile = new File(App.getInstance().getFilesDir(), "queue-file-gdrive");
        // Runs the database update with value 1 for this name before the path is queued.
        FileUtil.markRecordingUploaded(file.getName());
        try {
            QueueFile q = new QueueFile(mQueueFile);
            String filePath = file.getAbsolutePath();
            q.add(filePath.getBytes());
            q.close();

            Log.i("DriveHelper", "Adding file for upload Google Drive: " + filePath);
            GoogleDriveService.startGoogleDriveService(App.getInstance());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
