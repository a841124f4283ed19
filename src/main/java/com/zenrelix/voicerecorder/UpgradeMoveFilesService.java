/*
 * Moves recordings and favorites once from the old folders under external storage into the
 * locations FileUtil reports. A boolean preference marks the move as done so it never repeats.
 * runThisService takes a shared partial wake lock and starts the service. onHandleIntent then does
 * the file moves on the IntentService worker thread and releases the lock in its finally block, so
 * each start pairs one acquire with one release.
 */
package com.zenrelix.voicerecorder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrelix.lib.util.SharedPreferencesCompat;

import java.io.File;

public class UpgradeMoveFilesService extends IntentService {
    private static final String TAG = "UpgradeMoveFilesService";
    private static final String UPGRADE_MOVE_FILE_SP = "UPGRADE_MOVE_FILE_SP";
    private static final String WAKELOCK_KEY = "UPGRADE_MOVE_FILES_ID_WAKE_LOCK";
    /**
     * A single lock shared by all starts, created lazily under LOCK so concurrent first calls do
     * not each build one.
     */
    private static PowerManager.WakeLock sWakeLock;
    private static final Object LOCK = UpgradeMoveFilesService.class;

    public static void runThisService(Context context) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
        // Acquired before the service starts, so the device stays awake until onHandleIntent's
        // finally block releases it.
        sWakeLock.acquire();

        Intent msgIntent = new Intent(context, UpgradeMoveFilesService.class);
        context.startService(msgIntent);
    }

    static void releaseWakeLock() {
        synchronized (LOCK) {
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
        }
    }

    public UpgradeMoveFilesService() {
        super("UpgradeMoveFilesService");
    }

    @Override
    protected void onHandleIntent(Intent arguments) {
        try {
            Context context = getApplicationContext();

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The flag defaults to false, so the first run migrates. An exception skips the flag
            // write, so the move is tried again on the next start.
            boolean upgraded = sharedPrefs.getBoolean(UPGRADE_MOVE_FILE_SP, false);

            if(!upgraded) {
                FileUtil fileUtil = new FileUtil(context);
                //check for old recordings
                File oldDir = new File(Environment.getExternalStorageDirectory().getPath() + "/voicex/allrecordings");
                if(oldDir.exists()) {
                    File newDir = new File(fileUtil.getDefStorageLocation());
                    if(!newDir.exists()) {
                        newDir.mkdirs();
                    }

                    File[] files = oldDir.listFiles();
                    if(files != null) {
                        for (File fl : files) {
                            String name = fl.getName();

                            // File names are kept. The result of renameTo is ignored, so a file
                            // that fails to move stays in the old folder.
                            fl.renameTo(new File(fileUtil.getDefStorageLocation() + "/" + name));
                        }
                    }
                    // File.delete removes only an empty directory, so the old folder remains if
                    // any rename failed.
                    oldDir.delete();
                 }

                File oldFavDir = new File(Environment.getExternalStorageDirectory().getPath() + "/voicex/favorites");
                if(oldFavDir.exists()) {
                    File newFavDir = new File(fileUtil.getDefFavoritesLocation());
                    if(!newFavDir.exists()) {
                        newFavDir.mkdirs();
                    }

                    File[] files = oldFavDir.listFiles();
                    if(files != null) {
                        for (File fl : files) {
                            String name = fl.getName();

                            fl.renameTo(new File(fileUtil.getDefFavoritesLocation() + "/" + name));
                        }
                    }
                    oldFavDir.delete();
                }

                SharedPreferences.Editor spe = sharedPrefs.edit();
                // Set even when some moves failed, so those files are not tried again.
                spe.putBoolean(UPGRADE_MOVE_FILE_SP, true);
                SharedPreferencesCompat.apply(spe);
            }
        } catch(Exception ex) {
            Log.e(TAG, "onHandleIntent", ex);
        } finally {
            UpgradeMoveFilesService.releaseWakeLock();
        }
    }
}
