/*
 * Keeps the recording state (an in-progress flag and a Consts status) and the current output file,
 * shared through a lazily created instance from getInstance. startRecording makes a
 * timestamp-named .mp3 temp file in the default storage folder and returns its path.
 * pauseRecording and resumeRecording only flip the flag and status. stopRecording resets the
 * state, marks stopping in MainAppData and then measures the file's duration with MediaPlayer and
 * passes it to FileUtil for checking and upload. startRecording must come before stopRecording,
 * because realStop reads the file that makeTmpFile stored.
 */
package com.zenrelix.voicerecorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/*
 * RecordManager handles the Recording operations invoked from VoiceRecorder.apk
 */
public class RecordManager {
    /**
     * Created on the first getInstance call and reused afterwards; the public constructor can
     * still build separate instances that share nothing with this one.
     */
    private static RecordManager recordManager = null;
    /**
     * True from start or resume until pause or stop. It blocks a second start or resume while set
     * and makes a repeated pause do nothing.
     */
    private boolean recInProgress = false;
	/**
	 * The file from the last successful makeTmpFile call. realStop reads it, and it is not cleared
	 * after a stop.
	 */
	private File recordingFile = null;
    private int recStatus = Consts.IDLE;
    private FileUtil fileUtil;
	private Context context;
    private static final String TAG = "RecordManager";

    public RecordManager(){
        // Needs the VoiceRecorderApp instance to exist before the first getInstance call.
        context = VoiceRecorderApp.getInstance().getApplicationContext();
        fileUtil = new FileUtil(context);
    }

	public static RecordManager getInstance(){
        if (recordManager == null){
            recordManager = new RecordManager();
        }

        return recordManager;
    }

    public boolean isRecInProgress() {
        return recInProgress;
    }

    public int getStatus(){
        return recStatus;
    }

    /**
     * Returns null when a recording is already in progress or when makeTmpFile fails. After a
     * failed first call the flag is still true, so later calls also return null until pause or
     * stop clears it.
     */
    public String startRecording(){
        File recFile  = null;
        String filePath = null;

        if (recInProgress == false){
            recInProgress = true;
            recFile = this.makeTmpFile();
            recStatus = Consts.RECORDING;
        }
        if (recFile != null){
            filePath = recFile.getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Creates no new file; the caller keeps writing into the file returned by startRecording.
     */
    public void resumeRecording(){
        if (recInProgress == false){
            recInProgress = true;
            recStatus = Consts.RESUMED;
        }
    }

    public void pauseRecording(){
        if (recInProgress == true){
            recInProgress = false;
            // Passing false marks this as a pause, which keeps it apart from the stop path that
            // passes true.
            MainAppData.getInstance().setStopping(false);
            recStatus = Consts.PAUSED;
        }
    }

    /**
     * Runs even when no recording is in progress, and realStop finishes measuring and uploading on
     * the caller's thread before this returns.
     */
    public void stopRecording(){
        recInProgress = false;
        recStatus = Consts.IDLE;
        MainAppData.getInstance().setStopping(true);
        realStop();
    }

	/**
	 * Returns null if storage is not mounted, the folder cannot be made or written, or
	 * createTempFile throws; each failure also shows a long toast. mkdirs reports failure by
	 * returning false rather than throwing, so a false return falls through to createTempFile.
	 */
	public File makeTmpFile (){
		File file = null;
		
        if (Environment.getExternalStorageState().equalsIgnoreCase(
          Environment.MEDIA_MOUNTED)){
            File folder = new File(fileUtil.getDefStorageLocation());

			if (!folder.exists()) {
				try {
					folder.mkdirs();
					// Path of the media scanner marker file (the file itself is not created here)
					@SuppressWarnings("unused")
					File f = new File(fileUtil.getDefStorageLocation() +
					  "/.nomedia");
				} catch (Exception e) {
					//------------------------------------------------------------------
					// Only for crash analysis
					//------------------------------------------------------------------
					Crashlytics.log("media not mounted 3");
					RuntimeException t = new RuntimeException(
							"MediaNotMountedException3");
					Crashlytics.logException(t);
					//------------------------------------------------------------------
					String msgStr = "RecordService::makeOutputFile " + 
					"unable to create directory "  + 
					folder + ": " + e;
					Log.e(TAG, msgStr);
					
	                Toast toast = Toast.makeText(context, 
	                    "VoiceRecorder was unable to create the directory " + 
	                    folder + " to store recordings: " + e,
	                    Toast.LENGTH_LONG);
	                toast.show();
	                return file;
				}
			} else if (!folder.canWrite()) {
				//------------------------------------------------------------------
				// Only for crash analysis
				//------------------------------------------------------------------
				Crashlytics.log("media not mounted 4");
				RuntimeException t = new RuntimeException(
						"MediaNotMountedException4");
				Crashlytics.logException(t);
				//------------------------------------------------------------------
				String msgStr = "RecordService::makeOutputFile " + 
				"does not have write permission for directory: "  + folder;
				Log.e(TAG, msgStr);
				
                Toast toast = Toast.makeText(context, 
                    "VoiceRecorder does not have write permission for the " +
                    "directory directory " + 
                    folder + " to store recordings",
                    Toast.LENGTH_LONG);
                toast.show();
                return file;
			}

            // File name starts with the current timestamp
            Long l = System.currentTimeMillis();
            // Example: 123456789 ms gives the prefix "123456789-", which meets createTempFile's
            // three-character minimum.
            String fileLoc = l.toString();
            fileLoc = fileLoc + "-";
            String ext = ".mp3";
            
            try {
                // createTempFile puts a random number between the prefix and ".mp3", so two starts
                // in the same millisecond still get different names.
                recordingFile = File.createTempFile(fileLoc, ext, folder);
                file = recordingFile;
            } catch (IOException e) {
				//------------------------------------------------------------------
				// Only for crash analysis
				//------------------------------------------------------------------
				Crashlytics.log("media not mounted 5");
				RuntimeException t = new RuntimeException(
						"MediaNotMountedException5");
				Crashlytics.logException(t);
				//------------------------------------------------------------------
                String msgStr = "RecordService::makeOutputFile " + 
                "unable to create temp file in " + 
                folder + ": " + e;
                Log.e(TAG, msgStr);

                Toast toast = Toast.makeText(context, 
                    "VoiceRecorder was unable to create temp file in " + 
                    folder + ": " + e,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(context, R.string.storage_problem, 
              Toast.LENGTH_LONG);
            toast.show();
        }	
		
		return file;
	}

    /**
     * Opens the current file and prepares a MediaPlayer on it only to read the duration. If
     * anything fails, including a null recordingFile, the file is deleted when set and nothing is
     * uploaded.
     */
    private void realStop(){
        FileUtil fu = new FileUtil(context);
        int duration = 0;

        MediaPlayer mplayer = new MediaPlayer();
        try {
            FileInputStream fs = new FileInputStream(recordingFile);
            FileDescriptor fd = fs.getFD();
            mplayer.setDataSource(fd);
            mplayer.prepare();

            // The stream is closed only after prepare, because the player reads through its
            // descriptor.
            fs.close();
        } catch (Exception e){
            if (recordingFile != null){
                recordingFile.delete();
            }
            return;
        }

        // Rounds milliseconds to the nearest second: 12345 ms gives 12.345 + 0.5 = 12.845, so 12;
        // 12600 ms gives 13.
        double dur = mplayer.getDuration() / 1000.0;
        duration = (int)(dur + 0.5);
        mplayer.release();

        // A null result means the file was rejected, and only a non-null result is uploaded.
        RecFileData rd = fu.checkRecorderFile(recordingFile.getAbsolutePath(), duration);

        if (rd != null){
            fu.uploadFromService(rd.file);
        }
    }

}
