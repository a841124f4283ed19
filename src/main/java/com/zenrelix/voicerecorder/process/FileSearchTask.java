/*
 * Finds leftover temporary recordings: files in the recordings directory whose names start with
 * the temp prefix, sorted newest first, without the temp file the shared RecordManager currently
 * holds. deleteOldTempFiles removes them all. recoverLatestTempRecord finishes the newest through
 * a separate RecordManager and removes the rest. run() only broadcasts the newest one's timestamp.
 * Each entry point catches and logs any Throwable.
 */
package com.zenrelix.voicerecorder.process;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.audio.RecordManager;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.util.Consts;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSearchTask implements Runnable {

    public static void deleteOldTempFiles() {
        try {
            // The list already excludes the shared recorder's current temp file, so that file is
            // never deleted here.
            List<File> candidates = listTempRecords(FileUtil.getAllRecordingsDirectory());

            if (candidates != null) {
                for (File file : candidates) {
                    file.delete();
                }
            }

        } catch (Throwable t) {
            Log.e("FileSearchTask", "delete old temp file", t);
        }
    }

    public static List<File> listTempRecords(String internalDir) {
        File recordingsDir = new File(internalDir);
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // yields an empty list.
        File[] candidates = recordingsDir.listFiles((dir, name) -> isTempRecordName(dir, name));
        if (candidates != null) {
            Arrays.sort(candidates, new Comparator<File>() {
                @Override
                public int compare(File left, File right) {
                    // Comparing right before left puts larger lastModified values first, so index
                    // 0 is the newest.
                    return Long.compare(right.lastModified(), left.lastModified());
                }
            });
            // Copied into an ArrayList because Arrays.asList is fixed-size and throws on remove.
            List<File> candidateList = new ArrayList<>(Arrays.asList(candidates));
            File currentTempFile = RecordManager.getInstance().getTempFile();

            // remove relies on File.equals, which compares paths, so only the identical path is
            // excluded.
            if (currentTempFile != null && candidateList.contains(currentTempFile)) {
                candidateList.remove(currentTempFile);
            }

            return candidateList;
        }

        return new ArrayList<>();
    }

    private static boolean isTempRecordName(File directory, String fileName) {
        return fileName.startsWith("voicex-temp-record-");
    }

    /*
        Find the latest temp record and save it
     */
    public static void recoverLatestTempRecord() {
        try {

            List<File> tempFileList = listTempRecords(FileUtil.getAllRecordingsDirectory());
            if (tempFileList != null) {
                if (tempFileList.size() > 0) {
                    // the list is sorted newest first, so pick the first one
                    File latestTempFile = tempFileList.get(0);

                    // A separate instance, not the shared one, is pointed at the newest file and
                    // finished, leaving the shared recorder untouched.
                    RecordManager recordManager = new RecordManager();
                    recordManager.setTempFile(latestTempFile);
                    recordManager.finishRecording(true, null);

                    // Get rid of the rest
                    tempFileList.remove(latestTempFile);
                    for (File tempFile : tempFileList) {
                        tempFile.delete();
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("FileSearchTask", "", t);
        }
    }


    public String getDateFromFileName(String fileName) {
        // Group 1 takes the digits between the prefix and the next hyphen, so
        // voicex-temp-record-123-a yields 123, read as epoch milliseconds. More than 19 digits
        // overflow long and parseLong throws, which run() catches.
        String timeStampPattern = "voicex-temp-record-(\\d+)-";

        Pattern pattern = Pattern.compile(timeStampPattern);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            String timestampString = matcher.group(1);
            if(timestampString != null) {
                long timestamp = Long.parseLong(timestampString);
                return formatDate(timestamp);
            }
        }
        // A name without this pattern returns null, and run() then broadcasts a null extra.
        return null;
    }

    public String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        // Uses the default locale and time zone, with minute precision.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(date);
    }

    @Override
    public void run() {

        try {
            Thread.sleep(400);
            List<File> tempFileList = listTempRecords(FileUtil.getAllRecordingsDirectory());


            if (tempFileList != null) {

                if (tempFileList.size() > 0) {
                    // the list is sorted newest first, so pick the first one
                    File latestTempFile = tempFileList.get(0);

                    Intent intent = new Intent(Consts.oldFileAction);
                    // The file extra holds the formatted date string, not a path.
                    intent.putExtra("file", getDateFromFileName(latestTempFile.getName()));
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

                }
            }

        } catch (Throwable t) {
            Log.e("FileSearchTask", "FileSearchTask", t);
        }
    }

}
