/*
 * Mirrors local recording changes to Dropbox. A local path under voicex/allrecordings or
 * voicex/favorites is mapped to the matching remote folder, then MoveFileTask or DeleteFileTask
 * runs with a client built from the stored access token. Uploads go through a Tape queue file
 * named queue-file, which DropboxService or DropBoxWorker processes. syncRecording first loads the
 * recording's database row and then chooses between a remote folder move and a new upload. Task
 * callbacks are empty, so remote results never reach callers.
 */
package com.zenrelix.voicerecorder.files;

import android.os.Build;
import android.util.Log;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.dbtasks.RecordingsLoadTask;
import com.zenrelix.voicerecorder.dropbox.DeleteFileTask;
import com.zenrelix.voicerecorder.dropbox.DropboxClientFactory;
import com.zenrelix.voicerecorder.dropbox.DropboxService;
import com.zenrelix.voicerecorder.dropbox.MoveFileTask;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.worker.DropBoxWorker;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;

public class DropBoxHelper {
    private static DropBoxHelper instance = null;
    private DropBoxHelper() {

    }

    public static DropBoxHelper getInstance() {
        if (instance == null) {
            instance = new DropBoxHelper();
        }
        return instance;
    }


    /**
     * Any path containing /voicex/allrecordings maps to /allrecordings and every other path maps
     * to /favorites. Example: moving .../voicex/allrecordings/note1 to .../voicex/favorites/note1
     * runs a move from /allrecordings/note1 to /favorites/note1. When both sides map to the same
     * folder, nothing happens.
     */
    private void moveBetweenFolders(File origin, File destination) {
        String target;
        if (origin.getAbsolutePath().contains("/voicex/allrecordings")) {
            target = "/allrecordings";
        } else {
            target = "/favorites";
        }

        String destinationFolder;
        if (destination.getAbsolutePath().contains("/voicex/allrecordings")) {
            destinationFolder = "/allrecordings";
        } else {
            destinationFolder = "/favorites";
        }

        if (target.contentEquals(destinationFolder)) {
            // we are not moving between dirs
            return;
        }

        // Acts only when the selected provider equals DROPBOX, ignoring case; the client is
        // initialised again from the stored token before each task.
        String sync_provider = Preferences.getSelectedSyncProvider();
        boolean syncingEnabled = SyncProvider.DROPBOX.toString().equalsIgnoreCase(sync_provider);
        if (syncingEnabled) {
            DropboxClientFactory.init(Preferences.getDropboxAccessToken());
            new MoveFileTask(App.getInstance(), DropboxClientFactory.getClient(), new MoveFileTask.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                }
            }).execute(target + "/" + origin.getName(), destinationFolder + "/" + destination.getName());
        }
    }

    public void deleteFromDropbox(File file) {
        try {
            String target;
            String path = file.getAbsolutePath();
            // Matching needs the trailing slash, so only files inside one of the two folders
            // qualify; any other path returns without contacting Dropbox.
            if (path.contains("/voicex/allrecordings/")) {
                target = "/allrecordings";
            }
            else if (path.contains("/voicex/favorites/")) {
                target = "/favorites";
            } else {
                return;
            }

            // The remote path keeps the local file name, e.g. /favorites/note1.
            String destination = target + "/" + file.getName();
            String sync_provider = Preferences.getSelectedSyncProvider();
            boolean syncingEnabled = SyncProvider.DROPBOX.toString().equalsIgnoreCase(sync_provider);
            if (syncingEnabled) {
                DropboxClientFactory.init(Preferences.getDropboxAccessToken());
                new DeleteFileTask(App.getInstance(), DropboxClientFactory.getClient(), new DeleteFileTask.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                }).execute(destination);
            }
        } catch (Exception ex) {
            // Failures while building the path or starting the task are logged here and not passed
            // to the caller.
            Log.e("DropBoxHelper", "ERROR", ex);
        }
    }

    /**
     * oldPath is the path before the rename and decides the folder. The move keeps that folder and
     * swaps only the name, e.g. /allrecordings/old to /allrecordings/new.
     */
    public void renameInDropbox(String oldName, String newName, String oldPath) {
        try {
            String target;
            if (oldPath.contains("/voicex/allrecordings")) {
                target = "/allrecordings";
            } else if(oldPath.contains("/voicex/favorites")){
                target = "/favorites";
            } else {
                return;
            }
            DropboxClientFactory.init(Preferences.getDropboxAccessToken());
            new MoveFileTask(App.getInstance(), DropboxClientFactory.getClient(), new MoveFileTask.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                }
            }).execute(target + "/" + oldName, target + "/" + newName);
        } catch (Exception ex) {
            Log.e("DropBoxHelper", "ERROR", ex);
        }
    }


    /**
     * The source file's row is looked up on a background task, so the decision happens in
     * onPostExecute after this method has returned. A row with sync status 2, the value
     * markRecordingSynced passes, gets its remote copy moved between folders. Otherwise, when
     * action is 1, the destination file is handed to FileUtil.syncFileToCloud. A missing row does
     * nothing.
     */
    public void syncRecording(final File sourceFile, final File destinationFile, final int action) {
        try {
            new RecordingsLoadTask() {

                @Override
                protected void onPostExecute(final Recordings result) {
                    if (result != null) {
                        if (result.getSyncStatus() == 2) {
                            moveBetweenFolders(sourceFile, destinationFile);
                        }
                        else {
                            if (action == 1) {
                                FileUtil.getInstance().syncFileToCloud(destinationFile);
                            }
                        }
                    }
                }
            }.execute(sourceFile.getName());
        } catch (Exception ex) {
            Log.e("DropBoxHelper", "ERROR", ex);
        }
    }

    /**
     * Initialises the client, runs the database update with value 1 for the name, appends the
     * absolute path as bytes to queue-file and closes it, then wakes the uploader.
     */
    public void uploadToDropbox(File file) {
        File mQueueFile =  new File(App.getInstance().getFilesDir(), "queue-file");
        String accessToken = Preferences.getDropboxAccessToken();
        DropboxClientFactory.init(accessToken);
        FileUtil.markRecordingUploaded(file.getName());
        try {
            QueueFile q = new QueueFile(mQueueFile);
            String filePath = file.getAbsolutePath();
            q.add(filePath.getBytes());
            q.close();

            Log.i("DropBoxHelper", "Adding file for upload Dropbox: " + filePath);
            // Up to Android 11 (API 30, VERSION_CODES.R) DropboxService handles the queue; newer
            // versions use DropBoxWorker.
            int version = Build.VERSION.SDK_INT;
            if (version <= Build.VERSION_CODES.R) {
                DropboxService.enqueueUpload(App.getInstance());
            }
            else {
                DropBoxWorker.enqueueUpload(App.getInstance());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
