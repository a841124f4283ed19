/*
 * Keeps the single recording state that RecordService drives. startRecording picks the audio
 * format and creates a timestamped temp file in the recordings directory. pauseRecording and
 * resumeRecording only flip the active flag and the status code. stopRecording hands off to
 * finishRecording, which either deletes the temp file or measures its length with MediaPlayer and
 * passes it to FileUtil to save and sync. registerRecording is a separate static path that
 * measures an existing file and queues a database row for it.
 */
package com.zenrelix.voicerecorder.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.dbtasks.RecordingsSaveTask;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.MainAppData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class RecordManager {

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the temp
     * file, format and status below.
     */
    private static RecordManager instance = null;

    private static final String TAG = "RecordManager";

    /**
     * True between startRecording and a pause or stop; startRecording does nothing while it is
     * set, so a second start cannot create another temp file.
     */
    private boolean active = false;

    private File tempFile = null;

    /**
     * Starts at Consts.defaultCode and moves to the started, paused or resumed code as commands
     * arrive; stopRecording puts it back to the default.
     */
    private int status = Consts.defaultCode;

    /**
     * Filled from outside through setRecordings; RecordService turns it into JSON on a saving stop
     * and then sets it back to null.
     */
    private List recordings = null;

    private Context context = null;

    /**
     * Format code handed to AudioFileFormat; replaced by the requested format in startRecording or
     * derived from a file extension in setTempFile.
     */
    private int format = 100;


    public RecordManager() {

        // Keeps the application context rather than an activity, so the long-lived singleton can
        // still show toasts after screens close.
        context = App.getInstance().getApplicationContext();
    }

    public static RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    public List getRecordings() {
        return recordings;
    }

    public File getTempFile() {
        return tempFile;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null after a log entry and a toast when storage is not mounted, the directory cannot
     * be made or written, or the temp file cannot be created; otherwise it stores the new file in
     * tempFile and returns it.
     */
    public File createOutputFile() {
        File directory = null;
        String state = Environment.getExternalStorageState();
        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, R.string.unmounted_media_desc, Toast.LENGTH_LONG).show();
            return null;
        }
        directory = new File(FileUtil.getAllRecordingsDirectory());
        if (!directory.exists()) {
            try {
                directory.mkdirs();
                new File(FileUtil.getAllRecordingsDirectory() + "/.nomedia");
            } catch (Exception e4) {
                Crashlytics.logMessage("media not mounted 3");
                Crashlytics.recordException(new RuntimeException("MediaNotMountedException3"));
                Log.e(TAG, "RecordService::makeOutputFile unable to create directory "
                        + directory + ": " + e4);
                Toast.makeText(context, "VoiceRecorder was unable to create the directory "
                        + directory + " to store recordings: " + e4, Toast.LENGTH_LONG).show();
                return null;
            }
        }
        // What if the directory exists, but has not right permissions to write into?
        else {
            // An existing directory is only used if it is writable; a new one made by mkdirs skips
            // this check.
            if (!directory.canWrite()) {
                Crashlytics.logMessage("media not mounted 4");
                Crashlytics.recordException(new RuntimeException("MediaNotMountedException4"));
                Log.e(TAG, "RecordService::makeOutputFile does not have write permission for directory: "+directory);
                Toast.makeText(context, "VoiceRecorder does not have write permission for the directory "
                        + directory + " to store recordings", Toast.LENGTH_LONG).show();
                return null;
            }
        }
        // Make a unique name based on timestamp
        String prefix = "voicex-temp-record-" + System.currentTimeMillis()+ "-";
        // The extension for the current format becomes the temp file's suffix, which setTempFile
        // can later map back to a format.
        String extension = AudioFileFormat.getExtension(format);
        try {
            tempFile = File.createTempFile(prefix, extension, directory);
        } catch (IOException e) {
            Crashlytics.logMessage("media not mounted 5" + "\n" + e);
            Crashlytics.recordException(new RuntimeException("MediaNotMountedException5"));
            Log.e(TAG, "RecordService::makeOutputFile unable to create temp file in "
                    + directory + ": " + e);
            Toast.makeText(context, "VoiceRecorder was unable to create temp file in "
                    + directory + ": " + e, Toast.LENGTH_LONG).show();
            return null;
        }
        return tempFile;
    }

    public void pauseRecording() {

        // Only acts while active, so a repeated pause leaves the status alone; clearing the shared
        // flag is what RecordService's ticker reads as paused.
        if (active) {
            active = false;
            MainAppData.getInstance().setSharedEnabled(false);

            status = Consts.recordPausedCode;

        }
    }

    /**
     * With savefile false the temp file is just deleted; otherwise its duration is read and it is
     * handed to FileUtil together with the JSON in filedata.
     */
    public void finishRecording(Boolean savefile, String filedata) {

        // Discard the temp file when the recording is not saved
        if (savefile == false) {
            try {
                if (tempFile != null) {
                    tempFile.delete();
                    tempFile = null;
                }
            } catch (Throwable e) {
                Log.e(TAG, "delete of temp file", e);
            }
            return;
        }

        MediaPlayer player;
        player = new MediaPlayer();
        FileInputStream fis;

        // Get misc file properties
        try {
            // The duration is read by preparing a MediaPlayer on the file's descriptor; if the
            // file cannot be opened or parsed, the temp file is deleted and nothing is saved.
            fis = new FileInputStream(tempFile);
            player.setDataSource(fis.getFD());
            player.prepare();
            fis.close();
        } catch (Exception e) {
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
            return;
        }

        // Duration in milliseconds, read before release frees the player.
        long mseconds = player.getDuration();
        player.release();

        // A null result from saveNewRecording skips the sync step.
        RecFileData rec = FileUtil.getInstance().saveNewRecording(tempFile.getAbsolutePath(), mseconds, format, filedata);
        if (rec != null) {
            FileUtil.getInstance().syncFileAfterSave(rec.getFile());
        }

    }

    /**
     * No-op if already active, so a repeated resume keeps the resumed status without side effects.
     */
    public void resumeRecording() {
        if (!active) {
            active = true;
            status = Consts.recordResumedCode;
        }
    }

    public void setRecordings(List recordings) {
        this.recordings = recordings;
    }

    /**
     * Derives format from the file's extension so a later finishRecording saves under the matching
     * format.
     */
    public void setTempFile(File tempFile) {
        this.tempFile = tempFile;
        format = AudioFileFormat.getFormatFromExtension(AudioFileFormat.getExtensionFromPath(tempFile.getName()));
    }

    /**
     * Returns the absolute path of the new temp file, or null if a recording is already active or
     * the file could not be created.
     */
    public String startRecording(int requestedFormat) {
        if (!active) {
            format = requestedFormat;
            active = true;
            File file = createOutputFile();
            status = Consts.recordStartedCode;
            if (file != null) {
                return file.getAbsolutePath();
            }

        }
        return null;
    }

    /**
     * Resets state and re-enables the shared flag before finishing; a null filedata is replaced by
     * an empty string.
     */
    public void stopRecording(Boolean savefile, String filedata) {
        active = false;
        status = Consts.defaultCode;
        MainAppData.getInstance().setSharedEnabled(true);
        if (filedata == null) {
            filedata = "";
        }
        finishRecording(savefile, filedata);
    }

    /**
     * Measures an existing file, builds both a RecFileData and a Recordings row, and saves the row
     * through RecordingsSaveTask. Returns false, and deletes the file, if MediaPlayer cannot read
     * it; returns false on any other exception. On success it syncs the file and flags the
     * activity for a refresh.
     */
    public static boolean registerRecording(File file, int type) {
        RecFileData rec;


        long created = System.currentTimeMillis();


        try {

            rec = new RecFileData();
            // What extension do we use
            String extension = AudioFileFormat.getExtension(type);
            String actualDisplayName = file.getName();
            String dateString = String.valueOf(created);
            long seconds = 0;

            // Get misc file properties
            MediaPlayer player = new MediaPlayer();
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
                player.setDataSource(fis.getFD());
                player.prepare();
                fis.close();
            } catch (Exception e) {
                file.delete();
                return false;
            }
            // Rounds to the nearest second: 2499 ms gives 2.999, cast to 2; 2500 ms gives 3.0,
            // cast to 3.
            seconds = (int) (player.getDuration() / 1000.0 + 0.5);
            long mseconds = player.getDuration();
            player.release();
            rec.setFile(file);
            rec.setDuration("" + seconds);
            rec.setDurationMs(mseconds);
            rec.setExtension(extension);
            rec.setFileName(actualDisplayName);
            rec.setDate(dateString);
            rec.setPosition(0);
            String filePath = file.getAbsolutePath();
            long size = file.length();
            // remove the dot for the sqlite db
            extension = extension.substring(1);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(created);
            // java.util.Calendar.MONTH is zero-based, so January is stored as 0.
            Recordings rec_db = new Recordings(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE), null, 0, filePath, actualDisplayName, dateString, mseconds,
                    (int) size, extension, 0,"");
            // The row is saved by an async task, so this method returns before the row is stored.
            new RecordingsSaveTask().execute(rec_db);

        } catch (Exception e) {
            Log.e(TAG, "makeFinalFileName", e);
            return false;
        }
        FileUtil.getInstance().syncFileAfterSave(rec.getFile());
        VoiceRecorderActivity.setRefreshNeeded(true);
        return true;
    }
}
