/*
 * Runs as a started service that uploads recordings listed in a tape QueueFile to the signed-in
 * user's Google Drive, in the foreground on Android 8 and later. startGoogleDriveService starts it
 * only when the queue has entries and the static serviceRunning flag is clear. onStartCommand then
 * moves to a worker thread, builds the Drive client and calls startSync. startSync takes the
 * voicex, allrecordings and favorites folder ids from SharedPreferences, or finds or creates them
 * on Drive through a chain where each step saves its id and calls the next; uploadNextFile then
 * works through the queue one head at a time. The paths that end a run clear serviceRunning, and
 * on Android 8 and later they call stopSelf.
 */
package com.zenrelix.voicerecorder.googledrive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenrelix.voicerecorder.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.files.DriveHelper;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.NotificationHelper;
import com.zenrelix.voicerecorder.util.NotificationUtil;
import com.zenrelix.voicerecorder.util.Preferences;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class GoogleDriveService extends Service {
    private static final String TAG = "GoogleDriveService";
    /**
     * The three Drive folder ids stay null until loadFolderIds reads them from preferences or the
     * find/create chain fills them; uploads go under the allrecordings or favorites id.
     */
    private String voiceXFolderId;
    private String allRecordingsFolderId;
    private String favoritesFolderId;
    /**
     * Built once by initDriveHelper and reused for as long as this service instance lives.
     */
    private GoogleDriveServiceHelper driveHelper;
    /**
     * Kept as a field because uploadFileAsync takes the credential as well as the Drive client.
     */
    private GoogleAccountCredential credential;
    /**
     * Static and package-visible; true from startGoogleDriveService until a path that ends the run
     * resets it, and while it is true a second start is refused.
     */
    static boolean serviceRunning;

    public GoogleDriveService() {
        super();
        voiceXFolderId = null;
        allRecordingsFolderId = null;
        favoritesFolderId = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }

    /**
     * Does nothing when a sync is already flagged as running or when the Drive upload queue is
     * empty.
     */
    public static void startGoogleDriveService(Context context) {
        if (serviceRunning) {
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Gdrive Service already running, returning...");
            }
            return;
        }

        // An empty upload queue means there is nothing to sync, so the method returns without
        // setting serviceRunning or starting anything.
        DriveHelper driveHelper = DriveHelper.getInstance();
        boolean queueEmpty = driveHelper.isQueueEmpty();
        if (queueEmpty) {
            return;
        }

        if (LogConfig.debugEnabled) {
            Log.d(TAG, "Starting Gdrive Service...");
        }

        // Set before starting, so a second call that arrives before onStartCommand runs is turned
        // away; the catch resets it if the start itself throws.
        serviceRunning = true;
        try {
            Intent intent = new Intent(context, GoogleDriveService.class);
            // Before Android 8 a plain startService is enough; from 8 on, startForegroundService
            // requires the service to call startForeground soon after, which onStartCommand does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                ContextCompat.startForegroundService(context, intent);
            }
        } catch (Exception e) {
            serviceRunning = false;
            e.printStackTrace();
            Crashlytics.recordException(e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {
        // Done first, on the main thread, so the foreground requirement is met before any slow
        // work begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }

        // Tasks.await must not be called on the main thread, so the whole sync runs on a new
        // thread and onStartCommand returns at once.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (LogConfig.debugEnabled) {
                    Log.d(TAG, "Gdrive Service Started!");
                }

                // False only when no Google account is signed in; sync is then switched off in
                // preferences and the user is shown an error notification.
                boolean result = isDriveReady(GoogleDriveService.this);
                if (result == false) {
                    // error in sign in, turn off sync
                    Preferences.setDriveConnected(false);
                    String errorMsg = getResources().getString(R.string.error_not_signed_in);
                    NotificationUtil.showNotification(20000, errorMsg);
                    serviceRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                    return;
                }

                try {

                    // Runs the whole sync on this thread, including the chain of recursive
                    // uploads, and returns when that chain ends or throws.
                    startSync();

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.recordException(e);
                    serviceRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                } finally {
                    Log.i(TAG, "Service exited...");
                }
            }
        });
        thread.start();

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    private void startForegroundNotification() {
        if (LogConfig.debugEnabled) {
            Log.d(TAG, "startForeground");
        }

        // Ties the service to the notification built by NotificationHelper; startForeground needs
        // a non-zero notification id.
        startForeground(333, NotificationHelper.create(this).buildDriveNotification());
    }

    /**
     * Static wrapper that returns the result of the given service's initDriveHelper.
     */
    static boolean isDriveReady(GoogleDriveService driveService) {
        boolean result = driveService.initDriveHelper();
        return result;
    }

    /**
     * Returns false only when GoogleSignIn has no last signed-in account; otherwise it builds the
     * Drive client on the first call and returns true on later calls without rebuilding it.
     */
    private boolean initDriveHelper() {
        boolean success = true;
        if (driveHelper == null) {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
            if (LogConfig.debugEnabled) {
                String account = googleSignInAccount != null ? googleSignInAccount.getAccount() + "" : "null";
                Log.d(TAG, "GoogleSignInAccount: " + account);
            }
            if (googleSignInAccount == null) {
                return false;
            }

            // The credential is limited to the drive.file scope, which gives access only to files
            // and folders this app creates or opens, and it uses the signed-in account.
            credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(googleSignInAccount.getAccount());
            // The client sends requests over the java.net HTTP transport, parses JSON with Jackson
            // and attaches the credential to each call.
            Drive googleDriveService = new Drive.Builder(
                    new NetHttpTransport(),
                    JacksonFactory.getDefaultInstance(),
                    credential)
                    // The setting "drive.root" (e.g. http://127.0.0.1:8081/) points the client at
                    // the stand-in server in stubs/; unset, the real Drive root is used.
                    .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
                    .setApplicationName(getString(R.string.app_name))
                    .build();
            driveHelper = new GoogleDriveServiceHelper(googleDriveService);
        }
        return success;
    }

    /**
     * If all three folder ids are already stored, it goes straight to uploading; if any is
     * missing, the lookup restarts from the voicex folder down.
     */
    public void startSync() {
        boolean loadedSet = loadFolderIds();
        if (loadedSet) {
            uploadNextFile();
        } else {
            findVoiceXFolder();
        }
    }

    /**
     * Only non-null stored ids overwrite the fields, and it returns true only when all three are
     * set. Example: with voicex and allrecordings stored but no favorites id, it returns false and
     * startSync searches from voicex again.
     */
    private boolean loadFolderIds() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String voicex = sharedPref.getString("PREF_VOICE_X_FOLDER_DRIVE_ID", null);
        if (voicex != null) {
            voiceXFolderId = voicex;
        }
        String allrecordings = sharedPref.getString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
        if (allrecordings != null) {
            allRecordingsFolderId = allrecordings;
        }
        String favorites = sharedPref.getString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
        if (favorites != null) {
            favoritesFolderId = favorites;
        }
        return (voiceXFolderId != null && allRecordingsFolderId != null && favoritesFolderId != null);
    }

    private void saveFolderId(String key, String id) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, id);
        // apply writes to disk in the background, while later reads from the same
        // SharedPreferences see the new value at once.
        editor.apply();
    }

    /**
     * Looks up voicex at the Drive root (null parent) and waits up to 300000 ms, five minutes. A
     * found id is saved and the search moves on to its child folders; a null id switches to
     * creating all three folders.
     */
    private void findVoiceXFolder() {
        if (LogConfig.debugEnabled) {
            Log.d(TAG, "Starting findVoiceXFolder");
        }
        try {
            Task<String> query = driveHelper.findFolderIdAsync("voicex", null);
            String result = Tasks.await(query, 300000, TimeUnit.MILLISECONDS);
            voiceXFolderId = result;
            if (voiceXFolderId != null) {
                if (LogConfig.debugEnabled) {
                    Log.d(TAG, "Found voicex folder");
                }
                saveFolderId("PREF_VOICE_X_FOLDER_DRIVE_ID", voiceXFolderId);
                findAllRecordingsFolder();
            } else {
                if (LogConfig.debugEnabled) {
                    Log.d(TAG, "No voicex folder");
                }
                createVoiceXFolder();
            }
        } catch (Exception e) {
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Error while searching for voicex folder: " + e.getMessage());
            }
            Crashlytics.logMessage(e.getMessage());
            Crashlytics.recordException(e);
            // A failed search, including a Tasks.await timeout, is handled like a lost sign-in:
            // sync is switched off and the user is notified.
            Preferences.setDriveConnected(false);
            String errorMsg = getResources().getString(R.string.error_not_signed_in);
            NotificationUtil.showNotification(20000, errorMsg);
            serviceRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Creates voicex at the root, then allrecordings and favorites under it; a failure in this
     * chain stops the run without switching sync off.
     */
    private void createVoiceXFolder() {
        if (LogConfig.debugEnabled) {
            Log.d(TAG, "createFolders()");
        }
        try {
            Task<String> query = driveHelper.createFolderAsync("voicex", null);
            String result = Tasks.await(query, 300000, TimeUnit.MILLISECONDS);
            voiceXFolderId = result;
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "created voicex");
            }
            saveFolderId("PREF_VOICE_X_FOLDER_DRIVE_ID", voiceXFolderId);
            createAllRecordingsFolder();
        } catch (Exception e) {
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Couldn't create voicex folder: " + e.getMessage());
            }
            Crashlytics.logMessage(e.getMessage());
            Crashlytics.recordException(e);
            serviceRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Searches for allrecordings under the voicex id; a null result ends the run with a recorded
     * exception and does not create the folder.
     */
    private void findAllRecordingsFolder() {
        try {
            Task<String> query = driveHelper.findFolderIdAsync("allrecordings", voiceXFolderId);
            allRecordingsFolderId = Tasks.await(query, 300000, TimeUnit.MILLISECONDS);
            if (allRecordingsFolderId != null) {
                if (LogConfig.debugEnabled) {
                    Log.d(TAG, "found allrecordings");
                }
                saveFolderId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
                findFavoritesFolder();
            } else {
                Crashlytics.recordException(new RuntimeException("allRecordingsFolderId is null"));
                serviceRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
            }
        } catch (Exception e) {
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Error while searching for allrecordings folder: " + e.getMessage());
            }
            Crashlytics.logMessage(e.getMessage());
            Crashlytics.recordException(e);
            serviceRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    private void createAllRecordingsFolder() {
        try {
            Task<String> query = driveHelper.createFolderAsync("allrecordings", voiceXFolderId);
            allRecordingsFolderId = Tasks.await(query, 300000, TimeUnit.MILLISECONDS);
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Created allrecordings");
            }
            saveFolderId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
            createFavoritesFolder();
        } catch (Exception e) {
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Couldn't create all recordings folder" + e.getMessage());
            }
            Crashlytics.logMessage(e.getMessage());
            Crashlytics.recordException(e);
            serviceRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Last step of the find chain; a found id is saved and uploading begins, while a null id ends
     * the run.
     */
    private void findFavoritesFolder() {
        try {
            Task<String> query = driveHelper.findFolderIdAsync("favorites", voiceXFolderId);
            favoritesFolderId = Tasks.await(query, 300000, TimeUnit.MILLISECONDS);
            if (favoritesFolderId != null) {
                if (LogConfig.debugEnabled) {
                    Log.d(TAG, "found favorites");
                }
                saveFolderId("PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
                uploadNextFile();
            } else {
                Crashlytics.recordException(new RuntimeException("favoritesFolderId is null"));
                serviceRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
            }
        } catch (Exception e) {
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Error while searching for favorites folder: " + e.getMessage());
            }
            Crashlytics.logMessage(e.getMessage());
            Crashlytics.recordException(e);
            serviceRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Last step of the create chain; it saves the favorites id and begins uploading.
     */
    private void createFavoritesFolder() {
        try {
            Task<String> query = driveHelper.createFolderAsync("favorites", voiceXFolderId);
            favoritesFolderId = Tasks.await(query, 300000, TimeUnit.MILLISECONDS);
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Created favorites");
            }
            saveFolderId("PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
            uploadNextFile();
        } catch (Exception e) {
            if (LogConfig.debugEnabled) {
                Log.d(TAG, "Couldn't create favorites folder" + e.getMessage());
            }
            Crashlytics.logMessage(e.getMessage());
            Crashlytics.recordException(e);
            serviceRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Uploads the queue head, then calls itself for the next entry, so the queue drains by
     * recursion on the worker thread. The run stops when readQueuedUpload finds nothing, when the
     * result is neither success nor retry, or on an exception.
     */
    private void uploadNextFile() {
        // When Preferences.canUploadToGdrive(1) returns false, the head entry is taken off the
        // queue, its recording is marked pending by file name, and canUploadToGdrive(0) is called
        // before the next entry is read.
        boolean uploadNeeded = Preferences.canUploadToGdrive(1);
        if (!uploadNeeded) {
            String path = peekQueuedPath();
            if (path != null) {
                String fileName = new File(path).getName();
                FileUtil.markRecordingPending(fileName);
            }
            Preferences.canUploadToGdrive(0);
        }
        // An empty or unreadable queue ends the run here; this is the normal finish after the last
        // upload.
        GoogleDriveData googleDriveData = readQueuedUpload();
        if (googleDriveData == null) {
            serviceRunning = false;
            Preferences.canUploadToGdrive(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
            return;
        }

        if (LogConfig.debugEnabled) {
            Log.d(TAG, "Starting upload to Drive...");
        }

        try {

            // The head is read again just before uploading, and a null result here is recorded as
            // an exception.
            GoogleDriveData gDriveData = readQueuedUpload();
            if (gDriveData == null) {
                Crashlytics.recordException(new RuntimeException("gDriveData is null"));
                serviceRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
                return;
            }
            String fileName = gDriveData.file.getName();
            String filePath = gDriveData.file.getAbsolutePath();
            // The target folder comes from the queued path text: a path containing allrecordings,
            // such as .../voicex/allrecordings/a.mp3, goes to the allrecordings folder, and every
            // other path goes to favorites.
            boolean isAllRecordings = gDriveData.path.contains("allrecordings");
            String parentDirName = isAllRecordings ? allRecordingsFolderId : favoritesFolderId;
            Task<String> query = driveHelper.uploadFileAsync(this, fileName, filePath, parentDirName, credential);
            // An upload may take up to 1800000 ms, thirty minutes, before Tasks.await throws a
            // timeout, which the outer catch handles.
            String result = Tasks.await(query, 1800000, TimeUnit.MILLISECONDS);

            if (result != null) {
                // On success the recording is marked synced by file name before the queue head is
                // removed.
                if (result.equals("CREATE_FILE_SUCCESS")) {
                    if (LogConfig.debugEnabled) {
                        Log.d(TAG, "Created a file");
                    }
                    FileUtil.markRecordingSynced(fileName);
                    Preferences.canUploadToGdrive(0);
                    // Its return value is not used: the call removes the uploaded head, and it
                    // must come before the recursive call, or the same file would be uploaded
                    // again.
                    peekQueuedPath();

                    try {
                        FileUtil fileUtil = FileUtil.getInstance();

                        int numFavorites = fileUtil.getPosition();
                        int numAll = fileUtil.getIndex();
                        // Passes FileUtil's two counts and the value 2; any failure here is caught
                        // so that it cannot stop the next upload.
                        fileUtil.broadcastSyncStatusAt(numFavorites, numAll, 2);
                        if (LogConfig.debugEnabled) {
                            Log.d(TAG, "Sync finished");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.recordException(e);
                    }

                    uploadNextFile();
                    return;
                } else if (result.equals("CREATE_FILE_RETRY")) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                    }
                    if (LogConfig.debugEnabled) {
                        Log.d(TAG, "Retry upload");
                    }
                    uploadNextFile();
                    return;
                } else {
                    // Any other result ends the run and leaves the head queued for the next start.
                    if (LogConfig.debugEnabled) {
                        Log.d(TAG, "Result unknown");
                    }
                    Crashlytics.recordException(new NullPointerException("Result unknown"));
                    serviceRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                }
            } else {
                // Null result
                if (LogConfig.debugEnabled) {
                    Log.d(TAG, "Result is null");
                }
                Crashlytics.recordException(new NullPointerException("Result is null"));
                serviceRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.recordException(e);
            serviceRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Opens the queue file in the app's private files directory, reads the head without removing
     * it and closes the file; the bytes are decoded with the platform default charset. Returns
     * null when the queue is empty, because peek then gives null, or when opening or reading
     * throws.
     */
    private GoogleDriveData readQueuedUpload() {
        try {
            File queueFileObj = new File(getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(queueFileObj);
            byte[] data = queueFile.peek();
            queueFile.close();
            if (data != null) {
                String path = new String(data);
                GoogleDriveData gDriveData = new GoogleDriveData();
                File file = new File(path);
                gDriveData.file = file;
                gDriveData.path = path;
                // This records when the entry was read, not when it was queued.
                gDriveData.timestamp = System.currentTimeMillis();
                return gDriveData;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.recordException(e);
        }
        return null;
    }

    /**
     * Reads the head path and removes it from the queue, returning the removed path. With an empty
     * queue, peek returns null and the String constructor throws; the catch then records the
     * exception and returns null, and the queue is left unchanged.
     */
    private String peekQueuedPath() {
        String resultPath = null;
        try {
            File queueFileObj = new File(getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(queueFileObj);
            byte[] data = queueFile.peek();
            resultPath = new String(data);
            queueFile.remove();
            queueFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.recordException(e);
            return null;
        }
        return resultPath;
    }
}
