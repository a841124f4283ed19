/*
 * Runs a one-time, three-stage upgrade as background work. It moves recordings from the old voicex
 * folders on external storage into the directories FileUtil reports. It then builds a Recordings
 * database entry for each file in those directories from its stored setting and note, and copies
 * the old file number into the total file number. Each stage checks its own Preferences flag first
 * and sets it when finished, so a completed stage is skipped later, while a stage that threw keeps
 * its flag unset. The static alreadyRunning flag is set by enqueueUpgrade and cleared at the end
 * of onHandleWork, and it turns away repeat calls in between.
 */
package com.zenrelix.voicerecorder.files;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;

import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.Preferences;

import java.io.File;
import java.util.Calendar;

public class UpgradeMoveFilesService extends MyJobIntentService {
    /**
     * Static, so it lasts as long as the process; it is true from the moment enqueueUpgrade
     * accepts a request until onHandleWork finishes its stages.
     */
    private static boolean alreadyRunning;

    /**
     * Drops the request while alreadyRunning is true, otherwise marks it and enqueues one work
     * item with an empty Intent, since onHandleWork reads nothing from the Intent.
     */
    public static void enqueueUpgrade(Context context) {
        if (alreadyRunning) {
            Log.i("UpgradeMoveFilesService", "alreadyRunning is true, abandoning....");
            return;
        }
        alreadyRunning = true;
        // JobIntentService expects the same job id every time work is enqueued for a given service
        // class, hence the fixed value.
        JobIntentService.enqueueWork(context, UpgradeMoveFilesService.class, 1011, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (LogConfig.debugEnabled) {
            Log.d("UpgradeMoveFilesService", "onHandleWork");
        }
        try {
            // Stage one: if neither old folder exists, nothing is moved but the flag is still set,
            // so the stage is not checked again.
            if (!Preferences.isMoveFileUpgraded()) {
                File internalDir = new File(Environment.getExternalStorageDirectory().getPath() + "/voicex/allrecordings");
                if (internalDir.exists()) {
                    File allRecordingsDir = new File(FileUtil.getAllRecordingsDirectory());
                    if (!allRecordingsDir.exists()) {
                        // mkdirs also creates any missing parent directories, so the rename
                        // targets below have somewhere to go.
                        allRecordingsDir.mkdirs();
                    }
                    // listFiles returns null when the directory cannot be listed, which the null
                    // check below covers.
                    File[] allRecordings = internalDir.listFiles();
                    if (allRecordings != null) {
                        for (File recFile : allRecordings) {
                            String fileName = recFile.getName();
                            // Each file keeps its name and moves straight into the new directory,
                            // so stage two later finds it there under the same name.
                            recFile.renameTo(new File(FileUtil.getAllRecordingsDirectory() + "/" + fileName));
                        }
                    }
                    // File.delete removes a directory only when it is empty, so the old folder
                    // stays behind if any entry was not moved.
                    internalDir.delete();
                }

                // Same move as above, for the old favorites folder into the favorites directory.
                File innerFavoritesDir = new File(Environment.getExternalStorageDirectory().getPath() + "/voicex/favorites");
                if (innerFavoritesDir.exists()) {
                    File favoritesDir = new File(FileUtil.getFavoritesDirectory());
                    if (!favoritesDir.exists()) {
                        favoritesDir.mkdirs();
                    }
                    File[] allRecordings = innerFavoritesDir.listFiles();
                    if (allRecordings != null) {
                        for (File recFile : allRecordings) {
                            String fileName = recFile.getName();
                            recFile.renameTo(new File(FileUtil.getFavoritesDirectory() + "/" + fileName));
                        }
                    }
                    innerFavoritesDir.delete();
                }
                Preferences.setMoveFileUpgraded(true);
            }

            // Stage two scans whatever is now in the all-recordings and favorites directories,
            // including the files moved by stage one.
            if (!Preferences.isCreateDbEntitiesUpgraded()) {
                File allRecordingsDir = new File(FileUtil.getAllRecordingsDirectory());
                if (allRecordingsDir.exists()) {
                    File[] allRecordings = allRecordingsDir.listFiles();
                    if (allRecordings != null) {
                        for (File recFile : allRecordings) {
                            String fileName = recFile.getName();
                            // A file with no stored setting gets no database entry, and its note
                            // and setting preferences are left in place.
                            String save = FileUtil.getStoredSetting(fileName);
                            if (save != null) {
                                // The pattern \\-- matches a literal double hyphen, so a setting
                                // such as 1500000000000--2--900 splits into recId, channels and
                                // frames.
                                String[] retArr = save.split("\\--");
                                // A setting that does not split into exactly three parts gets no
                                // database entry, but its note and setting are still removed
                                // below.
                                if (retArr.length == 3) {
                                    String note = Preferences.getNote(fileName);
                                    // An empty note is stored as null in the entry.
                                    if (note.length() <= 0) {
                                        note = null;
                                    }
                                    String recId = retArr[0];
                                    String channels = retArr[1];
                                    String frames = retArr[2];
                                    Calendar cal = Calendar.getInstance();
                                    // recId is read as epoch milliseconds to get the date;
                                    // Calendar.MONTH is zero-based, so a March recording is stored
                                    // with month 2. A non-numeric recId throws
                                    // NumberFormatException, which ends the whole job in the outer
                                    // catch before this stage's flag is set.
                                    cal.setTimeInMillis(Long.parseLong(recId));
                                    // The fifth argument is 0 for files from the all-recordings
                                    // directory and 1 in the favorites loop below; the file length
                                    // is narrowed to int.
                                    Recordings repo = new Recordings(
                                            cal.get(Calendar.YEAR),
                                            cal.get(Calendar.MONTH),
                                            cal.get(Calendar.DAY_OF_MONTH),
                                            note,
                                            0,
                                            recFile.getAbsolutePath(),
                                            fileName,
                                            recId,
                                            Integer.parseInt(channels),
                                            (int) recFile.length(),
                                            "mp3",
                                            Integer.parseInt(frames),
                                            "");
                                    Recordings.saveRecording(repo);
                                }
                                // Runs for every file that had a stored setting, whether or not an
                                // entry was created.
                                Preferences.removeNote(fileName);
                                Preferences.removePref(fileName);
                            }
                        }
                    }
                }

                // Same import as above for the favorites directory, with 1 as the fifth argument.
                File favoritesDir = new File(FileUtil.getFavoritesDirectory());
                if (favoritesDir.exists()) {
                    File[] allRecordings = favoritesDir.listFiles();
                    if (allRecordings != null) {
                        for (File recFile : allRecordings) {
                            String fileName = recFile.getName();
                            String save = FileUtil.getStoredSetting(fileName);
                            if (save != null) {
                                String[] retArr = save.split("\\--");
                                if (retArr.length == 3) {
                                    String note = Preferences.getNote(fileName);
                                    if (note.length() <= 0) {
                                        note = null;
                                    }
                                    String recId = retArr[0];
                                    String channels = retArr[1];
                                    String frames = retArr[2];
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(Long.parseLong(recId));
                                    Recordings repo = new Recordings(
                                            cal.get(Calendar.YEAR),
                                            cal.get(Calendar.MONTH),
                                            cal.get(Calendar.DAY_OF_MONTH),
                                            note,
                                            1,
                                            recFile.getAbsolutePath(),
                                            fileName,
                                            recId,
                                            Integer.parseInt(channels),
                                            (int) recFile.length(),
                                            "mp3",
                                            Integer.parseInt(frames),
                                            "");
                                    Recordings.saveRecording(repo);
                                }
                                Preferences.removeNote(fileName);
                                Preferences.removePref(fileName);
                            }
                        }
                    }
                }
                // Set before the broadcast, so a receiver that checks the flag already sees it as
                // true.
                Preferences.setCreateDbEntitiesUpgraded(true);
                // Tells the main screen, by a local broadcast, that the import is done. This runs
                // only in the job that performs the import.
                FileUtil.getInstance().broadcastDbEntitiesCreated();
            }

            // Third stage: the old file number is copied into the total file number once.
            if (!Preferences.isTotalFileNumberUpgraded()) {
                // The flag is set only after the copy, so a run that stops between the two steps
                // copies the same value again next time.
                int service = Preferences.getFileNumber();
                Preferences.setTotalFileNumber(service);
                Preferences.setTotalFileNumberUpgraded(true);
            }

            // Cleared after all three stages, so a later enqueueUpgrade call can enqueue new work.
            alreadyRunning = false;
        } catch (Exception e) {
            // Any exception is logged and swallowed, ending the job; stages whose flag is still
            // unset run again the next time the work runs.
            Log.e("UpgradeMoveFilesService", "onHandleWork", e);
        }
    }
}
