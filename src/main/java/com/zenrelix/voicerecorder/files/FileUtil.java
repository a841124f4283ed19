/*
 * Handles recording files. It resolves storage directories and caches them in Preferences. It
 * turns a finished temp audio file into a named recording by building the name, saving a database
 * row and renaming the file, and it renames or deletes recordings together with the matching
 * Dropbox calls. A singleton keeps two pending flags plus a page position and index, which
 * broadcastCurrentStatus and broadcastSyncStatusAt send through LocalBroadcastManager, clearing
 * the flag they report. The sync methods check the stored flag, provider, auto-sync and cloud
 * option before handing files to DropBoxHelper or DriveHelper.
 */
package com.zenrelix.voicerecorder.files;

import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.audio.AudioFileFormat;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.dbtasks.RecordingsDeleteTask;
import com.zenrelix.voicerecorder.dbtasks.RecordingsSaveTask;
import com.zenrelix.voicerecorder.dbtasks.RecordingsUpdateTask;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.Preferences;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Pattern;

public class FileUtil {
    // matches characters that are not allowed in file names
    private static final Pattern invalidCharsPattern = Pattern.compile("(#|<|\\$|\\+|%|>|!|" +
            "`|\"|&|\\*|\ufffd|\\||\\{|\\?|\ufffd|=|\\}|/|:|\\\\|@)");
    private static FileUtil instance = null;
    /**
     * Set when a save or an after-save upload is queued; the next broadcast sends sync_status 1
     * and clears it. syncPendingOther works the same way with status 3 and is checked second.
     */
    private boolean syncPending = false;
    private boolean syncPendingOther = false;
    /**
     * Index and position stay at -1 until setPositionAndIndex supplies them.
     */
    private int index = -1;
    private int position = -1;

    public static void deleteFile(final File file) {
        try {
            String[] fn = new String[1];
            String fileName = file.getName();
            fn[0] = fileName;

            file.delete();
            new RecordingsDeleteTask() {
                @Override
                protected void onPostExecute(final Integer result) {
                    // Runs after the background row delete finishes, so the Dropbox delete may
                    // start after deleteFile has already returned.
                    if (result == 2 && MainAppData.getInstance().isStoredFlag()) {
                        // Delete in the cloud if the file was uploaded to the cloud and the user has not requested to keep it there
                        if (! Preferences.isDropboxLeaveCopy()) {
                            DropBoxHelper.getInstance().deleteFromDropbox(file);
                        }
                    }
                }
            }.execute(fn);

            // In counter naming (mode 2) with the file-number style (1), deleting the newest
            // numbered file rolls the counter back, so the next recording reuses that number.
            // Example: prefix Rec and file Rec007.ext leave the text 007, which parses as 7; if
            // the stored file number is 7, it becomes 6. A middle part that is not a number leaves
            // the counter unchanged.
            if (FilenameUtil.getFormatMode() == 2 &&
                    FilenameUtil.getFormatStyle() == 1) {
                int userIdx = fileName.indexOf(FilenameUtil.getFilenamePrefix());
                if (userIdx != -1) {
                    int devIdx = fileName.lastIndexOf(".");
                    String sIdx = fileName.substring(FilenameUtil.getFilenamePrefix().length(), devIdx);
                    try {
                        int idx = Integer.parseInt(sIdx);
                        int fileNumber = Preferences.getFileNumber();
                        if (idx == fileNumber) {
                            idx--;
                            Preferences.setFileNumber(idx);
                        }
                    } catch (NumberFormatException ex) {

                    }
                }
            }
        } catch (Exception ex) {
            Log.d("FileUtil", "deleteFile" + ex.toString());
        }
    }

    /**
     * Block size and count are held as longs before multiplying, so large volumes do not overflow
     * int arithmetic.
     */
    public static long getAvailableStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns the saved path when one exists. Otherwise it builds voicex/favorites under the app's
     * external files directory, or under the external storage root when that is missing, and saves
     * the result so later calls skip the lookup. It returns null only when neither root is
     * available. A saved path is returned as is, without checking that it still exists.
     */
    public static String getFavoritesDirectory() {
        String mDirName = Preferences.getFavStorageLoc();
        if (mDirName != null) {
            return mDirName;
        }
        File rootStorageDir = App.getInstance().getExternalFilesDir(null);
        if (rootStorageDir == null) {
            // fall back to the default storage location
            rootStorageDir = Environment.getExternalStorageDirectory();
            if (rootStorageDir == null) {
                return null;
            }
        }
        mDirName = rootStorageDir.getPath() + "/voicex/favorites";
        Preferences.setFavStorageLoc(mDirName);

        return mDirName;
    }

    /**
     * Resolves the path the same way as getFavoritesDirectory, but for voicex/allrecordings and
     * the default-location preference.
     */
    public static String getAllRecordingsDirectory() {
        String mDirName = Preferences.getDefStorageLoc();
        if (mDirName != null) {
            return mDirName;
        }
        File rootStorageDir = App.getInstance().getExternalFilesDir(null);
        if (rootStorageDir == null) {
            // fall back to the default storage location
            rootStorageDir = Environment.getExternalStorageDirectory();
            if (rootStorageDir == null) {
                return null;
            }
        }
        mDirName = rootStorageDir.getPath() + "/voicex/allrecordings";
        Preferences.setDefStorageLoc(mDirName);

        return mDirName;
    }

    public static String getStoredSetting(final String prefName) {
        return Preferences.getPrefValue(prefName);
    }

    public static FileUtil getInstance() {
        if (instance == null) {
            instance = new FileUtil();
        }
        return instance;
    }

    /**
     * True when no character from invalidCharsPattern appears; sanitizeFileName strips that same
     * set.
     */
    public static boolean isValidFileName(final String fileName) {
        boolean result = !invalidCharsPattern.matcher(fileName).find();
        return result;
    }

    /**
     * Handles only the favorites directory: a missing one is created, and an existing one that
     * cannot be written to is reported by a long toast and a log entry rather than an exception.
     */
    public static void ensureOutputDirectory() {
        File mDirName = new File(FileUtil.getFavoritesDirectory());
        if (!mDirName.exists()) {
            try {
                mDirName.mkdirs();
                File noMediaFile = new File(FileUtil.getFavoritesDirectory() + "/.nomedia");
            } catch(Exception ex) {
                Log.e("FileUtil", "makeOutputFile unable to create directory " + mDirName + ": " + ex);
                Toast.makeText(App.getInstance(), "unable to create the directory " + mDirName + " " + ex, Toast.LENGTH_LONG).show();
            }
        } else {
            if (!mDirName.canWrite()) {
                Toast.makeText(App.getInstance(), "no write permission for the directory " + mDirName, Toast.LENGTH_LONG).show();
                Log.e("FileUtil", "makeOutputFile does not have write permission for directory: " + mDirName);
            }
        }
    }

    /**
     * Builds the RecFileData and saves the database row for a new recording before any audio is
     * moved; saveRecording renames the temp file onto data.getFile() only after this returns.
     * Returns null, after a toast, when external storage is not mounted or the all-recordings
     * directory cannot be created or written.
     */
    private RecFileData createRecFileData(final int fileNumber, final int totalFileNumber,
                                          final long createdTime, final long duration,
                                          final int format, final String note) {
        String status = Environment.getExternalStorageState();
        if (!status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Toast t = Toast.makeText(App.getInstance(), R.string.noext, Toast.LENGTH_LONG);
            t.show();
            return null;
        }
        FileUtil.ensureOutputDirectory();
        String mDirName = FileUtil.getAllRecordingsDirectory();
        File mTempFile = new File(mDirName);
        if (!mTempFile.exists())
        {
            try {
                mTempFile.mkdirs();
            } catch(Exception ex) {
                Crashlytics.logMessage("media not mounted 1");
                Crashlytics.recordException(new RuntimeException("MediaNotMountedException1"));

                // if we can't create a directory to store the data, display a toast and quit
                Log.e("FileUtil", "makeOutputFile unable to create directory " + mTempFile + " " + ex);
                Toast.makeText(App.getInstance(), "voicex was unable to create the directory " + mTempFile +
                                " to store recordings: " + ex, Toast.LENGTH_LONG).show();
                return null;
            }
        }
        else {
            if (!mTempFile.canWrite()) {
                Crashlytics.logMessage("media not mounted 2");
                Crashlytics.recordException(new RuntimeException("MediaNotMountedException2"));
                Log.e("FileUtil", "makeOutputFile does not have write permission for directory: " + mTempFile);
                Toast.makeText(App.getInstance(), "voicex does not have write permission for the directory directory " + mTempFile +
                        " to store recordings", Toast.LENGTH_LONG).show();
                return null;
            }
        }

        RecFileData data = new RecFileData();

        try {
            String ext = AudioFileFormat.getExtension(format);
            // Building the name may advance and save the file counters again when a counter name
            // is already taken.
            String targetName = FilenameUtil.buildFinalFileName(App.getInstance(), fileNumber, totalFileNumber, createdTime, ext);
            String createdTimeText = String.valueOf(createdTime);
            File finalFile = new File(mTempFile, targetName);
            data.setFile(finalFile);
            // Rounds to the nearest second: 2499 ms gives 2.999, which truncates to 2, while 2500
            // ms gives 3.0 and so 3.
            int durationSeconds = (int) (duration / 1000.0 + 0.5);
            data.setExtension(ext);
            data.setDurationMs(duration);
            data.setTag(ext);
            data.setFileName(data.getFile().getName());
            data.setDuration("" + durationSeconds);
            data.setPosition(0);
            data.setNote(note);

            Calendar createdCal = Calendar.getInstance();
            createdCal.setTimeInMillis(createdTime);
            int year = createdCal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January is stored as 0.
            int month = createdCal.get(Calendar.MONTH);
            int day = createdCal.get(Calendar.DATE);

            // The row is saved asynchronously. The extension is stored without its first
            // character, and the size is read now, before the audio is renamed into finalFile.
            Recordings block = new Recordings(
                    year,
                    month,
                    day,
                    null,
                    0,
                    finalFile.getAbsolutePath(), // storageLoc
                    targetName, // fileName
                    createdTimeText, // createdTime
                    duration, // duration
                    (int) finalFile.length(), // sizeBytes
                    ext.substring(1),
                    0,
                    note); // note
            new RecordingsSaveTask().execute(block);

        } catch (Exception ex) {
            // After a failure here the partly filled data is still returned, so a caller can
            // receive a file whose row was never saved.
            Log.e("FileUtil", "makeFinalFileName", ex);
        }
        return data;
    }


    /**
     * Renames the temp audio onto the chosen file, records the size that file then has and flags
     * the list for refresh. syncPending is set just before broadcastCurrentStatus, so this
     * broadcast carries sync_status 1 and clears the flag.
     */
    private RecFileData saveRecording(final int fileNumber, final int totalFileNumber,
                                      final long createdTime, final long duration,
                                      final File audioFile, final int format, final String note) {
        try {
            RecFileData data =  createRecFileData(fileNumber, totalFileNumber, createdTime, duration, format, note);
            if (data == null) {
                return null;
            }
            boolean status = audioFile.renameTo(data.getFile());

            long newSize = data.getFile().length();
            data.setSizeBytes((int) newSize);
            Log.d("FileUtil", "Renaming to Output File:" + data.getFile() + "result:" + status);

            VoiceRecorderActivity.setRefreshNeeded(true);
            syncPending = true;
            broadcastCurrentStatus();
            return data;
        } catch (Exception ex) {
            Log.e("FileUtil", "", ex);
            return null;
        }
    }

    /**
     * Keeps everything up to the last slash of getPath() and appends newFileName, e.g.
     * /x/voicex/favorites/old with the name new gives /x/voicex/favorites/new. Returns the renamed
     * File on success and the original File otherwise; the Dropbox rename is requested in both
     * cases.
     */
    public static File renameFile(final File file, final String newFileName) {
        String oldFileName = file.getName();
        File destinationFile = file;
        String oldPath = file.getAbsolutePath();
        String newFilePath = file.getPath().substring(0, file.getPath().lastIndexOf("/") + 1) + newFileName;
        File newName = new File(newFilePath);
        boolean result = file.renameTo(newName);
        if (result) {
            destinationFile = newName;
        }
        DropBoxHelper.getInstance().renameInDropbox(oldFileName, newFileName, oldPath);

        return destinationFile;
    }

    public static String sanitizeFileName(final String input) {
        return invalidCharsPattern.matcher(input).replaceAll("");
    }

    /**
     * Runs RecordingsUpdateTask with 1 for the named row, while markRecordingSynced passes 2 and
     * markRecordingPending passes 0. A null or empty name is sent to Crashlytics instead.
     */
    public static void markRecordingUploaded(final String recordingFileName) {
        if (!TextUtils.isEmpty(recordingFileName)) {
            new RecordingsUpdateTask(1).execute(recordingFileName);
        } else {
            Crashlytics.recordException(new IllegalArgumentException("Filename is empty!"));
        }
    }

    public static void markRecordingSynced(final String recordingFileName) {
        if (!TextUtils.isEmpty(recordingFileName)) {
            new RecordingsUpdateTask(2).execute(recordingFileName);
        } else {
            Crashlytics.recordException(new IllegalArgumentException("Filename is empty!"));
        }
    }

    public static void markRecordingPending(final String recordingFileName) {
        if (!TextUtils.isEmpty(recordingFileName)) {
            new RecordingsUpdateTask(0).execute(recordingFileName);
        } else {
            Crashlytics.recordException(new IllegalArgumentException("Filename is empty!"));
        }
    }

    /**
     * Announces that the database rows exist by sending dbEntitiesCreatedAction with
     * db_entities_created set to 1.
     */
    void broadcastDbEntitiesCreated() {
        Intent intent = new Intent(Consts.dbEntitiesCreatedAction);
        intent.putExtra("db_entities_created", 1);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * A pending save is reported first (1), then a pending other upload (3); otherwise the
     * caller's syncReset value is sent, and the flag that was reported is cleared. A position or
     * index of -1 is sent as 1, whereas broadcastCurrentStatus sends the stored values unchanged.
     */
    public void broadcastSyncStatusAt(final int position, final int vIndex, final int syncReset) {
        Intent intent = new Intent(Consts.syncFileChangedAction);
        if (syncPending) {
            intent.putExtra("sync_status", 1);
            syncPending = false;
        } else if (syncPendingOther) {
            intent.putExtra("sync_status", 3);
            syncPendingOther = false;
        } else {
            intent.putExtra("sync_status", syncReset);
        }
        int pageIdx = position;
        if (pageIdx == -1) {
            pageIdx = 1;
        }
        intent.putExtra("position", pageIdx);
        int idx = vIndex;
        if (idx == -1) {
            idx = 1;
        }

        intent.putExtra("index", idx);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * Both counters are incremented and saved before naming, so the numbers stay used even if the
     * save fails. Example: stored values 4 and 10 become 5 and 11, and the name uses 5 or 11
     * depending on the counter style.
     */
    public RecFileData saveNewRecording(final String filename, final long duration,
                                        final int format, final String note) {
        File mOldFile = new File(filename);
        int fileNumber = Preferences.getFileNumber();
        int totalFileNumber = Preferences.getTotalFileNumber();
        fileNumber++;
        totalFileNumber++;
        // save the last filename index
        Preferences.setFileNumber(fileNumber);
        Preferences.setTotalFileNumber(totalFileNumber);
        long createdTime = System.currentTimeMillis();
        try {
            return saveRecording(fileNumber, totalFileNumber, createdTime, duration, mOldFile, format, note);
        } catch (Exception ex) {
            Log.e("FileUtil", "ERROR", ex);
            return null;
        }
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Uploads only when the stored flag is set, auto-sync is on and the cloud option equals
     * Consts.flagOne, and then sets syncPendingOther. With no provider selected it clears
     * syncPendingOther and stops.
     */
    public void syncFileToCloud(final File file) {
        if (!MainAppData.getInstance().isStoredFlag()) {
            return;
        }
        String sync_provider = Preferences.getSelectedSyncProvider();
        boolean isAutoSync = Preferences.isCloudAutoSync();
        int cloudSync = Preferences.getCloudOptionType();
        if (sync_provider == null) {
            syncPendingOther = false;
            return;
        }

        if (sync_provider.equals(SyncProvider.DROPBOX.toString())) {
            if (isAutoSync) {
                if (cloudSync == Consts.flagOne) {
                    syncPendingOther = true;
                    DropBoxHelper.getInstance().uploadToDropbox(file);
                }
            }
        }

        if (sync_provider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString())) {
            if (isAutoSync) {
                if (cloudSync == Consts.flagOne) {
                    syncPendingOther = true;
                    DriveHelper.getInstance().addToUploadQueue(file);
                }
            }
        }
    }

    /**
     * Uses the same order as broadcastSyncStatusAt, but falls back to status 2 and sends index and
     * position as stored.
     */
    public void broadcastCurrentStatus() {
        Intent intent = new Intent(Consts.syncFileChangedAction);
        if (syncPending) {
            intent.putExtra("sync_status", 1);
            syncPending = false;
        } else if (syncPendingOther) {
            intent.putExtra("sync_status", 3);
            syncPendingOther = false;
        } else {
            intent.putExtra("sync_status", 2);
        }
        intent.putExtra("position", position);
        intent.putExtra("index", index);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * Takes the index first and the position second.
     */
    public void setPositionAndIndex(final int vIndex, final int vPosition) {
        index = vIndex;
        position = vPosition;
    }

    /**
     * Makes the same checks as syncFileToCloud but needs Consts.flagTwo and sets syncPending, so
     * the next broadcast reports status 1.
     */
    public void syncFileAfterSave(final File file) {
        if (!MainAppData.getInstance().isStoredFlag()) {
            return;
        }
        String sync_provider = Preferences.getSelectedSyncProvider();
        if (sync_provider == null) {
            syncPending = false;
            return;
        }

        boolean isAutoSync = Preferences.isCloudAutoSync();
        int cloudOption = Preferences.getCloudOptionType();


        if (sync_provider.equals(SyncProvider.DROPBOX.toString())) {
            if (isAutoSync) {
                if (cloudOption == Consts.flagTwo) {
                    syncPending = true;
                    DropBoxHelper.getInstance().uploadToDropbox(file);
                }
            }
        }

        if (sync_provider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString())) {
            if (isAutoSync) {
                if (cloudOption == Consts.flagTwo) {
                    syncPending = true;
                    DriveHelper.getInstance().addToUploadQueue(file);
                }
            }
        }
    }
}
