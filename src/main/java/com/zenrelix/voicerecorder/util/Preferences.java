/*
 * Typed getters and setters over the app's default SharedPreferences, one string key per setting.
 * They cover recording quality, file naming, cloud sync, upgrade flags, install dates, notes and
 * upload counters. Most methods open the preferences through App.getInstance(); the ones taking a
 * Context pass that context to PreferenceManager, which opens the same default file, so both
 * routes see the same values. Some setters commit synchronously and others apply asynchronously,
 * and in both cases a read in this process right afterwards sees the new value.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrelix.voicerecorder.App;

/**
 * Helper class to manage properties stored in the SharedPreferences object
 */
public class Preferences {

    /**
     * Limits read by canUploadToDropbox and canUploadToGdrive. With 10, every tenth counted
     * request in a row is refused.
     */
    private static int dropboxUploadLimit = 10;
    private static int gdriveUploadLimit = 10;

    /**
     * Defaults to true until setFirstTime stores otherwise.
     */
    public static boolean isFirstTime() {
        return getAppPreferences().getBoolean("PREF_IS_FIRST_TIME", true);
    }

    public static boolean isPremium() {
        return getAppPreferences().getBoolean("PREF_IS_PREMIUM", false);
    }

    public static void setFilenamePrefix(String filenamePrefix) {
        getAppPreferences().edit().putString("PREF_FILENAME_PREFIX", filenamePrefix).apply();
    }

    public static int getAudioEncoding() {
        return getAppPreferences().getInt("PREF_AUDIO_ENCODING", 100);
    }

    public static void setAudioEncoding(int audioEncoding) {
        getAppPreferences().edit().putInt("PREF_AUDIO_ENCODING", audioEncoding).apply();
    }

    public static void setQualityLevel(int qualityLevel) {
        getAppPreferences().edit().putInt("PREF_QUALITY_LEVEL", qualityLevel).apply();
    }

    /**
     * Derived from the quality level: 0 gives 8000 Hz and 1 gives 22050 Hz. Anything else,
     * including the default 2 and any out-of-range value, gives 44100 Hz.
     */
    public static int getSampleRate() {
        int qualityIndex = getQualityLevel();
        if (qualityIndex == 0) {
            return 8000;
        } else if (qualityIndex == 1) {
            return 22050;
        } else {
            return 44100;
        }
    }

    public static int getFileNumber() {
        return getAppPreferences().getInt("PREF_FILE_NUMBER", 0);
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is dropped.
     */
    public static void setFileNumber(int fileNumber) {
        getAppPreferences().edit().putInt("PREF_FILE_NUMBER", fileNumber).commit();
    }

    public static int getQualityLevel() {
        return getAppPreferences().getInt("PREF_QUALITY_LEVEL", 2);
    }

    public static void setFilenameSuffixType(int type) {
        getAppPreferences().edit().putInt("PREF_FILENAME_SUFFIX_TYPE", type).apply();
    }

    public static int getFilenameSuffixFormat() {
        return getAppPreferences().getInt("PREF_FILENAME_SUFFIX_FORMAT", 1);
    }

    public static void setFilenameSuffixFormat(int filenameSuffixFormat) {
        getAppPreferences().edit().putInt("PREF_FILENAME_SUFFIX_FORMAT", filenameSuffixFormat).apply();
    }

    public static String getFilenamePrefix() {
        return getAppPreferences().getString("PREF_FILENAME_PREFIX", "voice_x--");
    }

    public static int getFilenameSuffixType() {
        return getAppPreferences().getInt("PREF_FILENAME_SUFFIX_TYPE", 2);
    }

    public static boolean isCloudAutoSync() {
        return getAppPreferences().getBoolean("PREF_CLOUD_AUTO_SYNC", false);
    }

    public static void setCloudAutoSync(boolean val) {
        getAppPreferences().edit().putBoolean("PREF_CLOUD_AUTO_SYNC", val).commit();
    }

    public static void setTotalFileNumber(int fileNumber) {
        getAppPreferences().edit().putInt("PREF_TOTAL_FILE_NUMBER", fileNumber).commit();
    }

    public static int getTotalFileNumber() {
        return getAppPreferences().getInt("PREF_TOTAL_FILE_NUMBER", 0);
    }

    /**
     * The UPGRADE_ flags default to false, so on a fresh install each one reads as not done until
     * its setter stores true.
     */
    public static boolean isCreateDbEntitiesUpgraded() {
        return getAppPreferences().getBoolean("UPGRADE_CREATE_DB_ENTITIES_SP", false);
    }

    public static void setCreateDbEntitiesUpgraded(boolean val) {
        getAppPreferences().edit().putBoolean("UPGRADE_CREATE_DB_ENTITIES_SP", val).commit();
    }

    public static boolean isMoveFileUpgraded() {
        return getAppPreferences().getBoolean("UPGRADE_MOVE_FILE_SP", false);
    }

    public static void setMoveFileUpgraded(boolean val) {
        getAppPreferences().edit().putBoolean("UPGRADE_MOVE_FILE_SP", val).commit();
    }

    public static boolean isTotalFileNumberUpgraded() {
        return getAppPreferences().getBoolean("UPGRADE_TOTAL_FILE_NUMBER_SP", false);
    }

    public static void setTotalFileNumberUpgraded(boolean val) {
        getAppPreferences().edit().putBoolean("UPGRADE_TOTAL_FILE_NUMBER_SP", val).commit();
    }

    public static void setDriveConnected(boolean driveConnected) {
        getAppPreferences().edit().putBoolean("PREF_DRIVE_CONNECTED", driveConnected).apply();
    }

    public static boolean isDriveConnected() {
        return getAppPreferences().getBoolean("PREF_DRIVE_CONNECTED", false);
    }

    /**
     * Falls back to Consts.flagTwo when nothing is stored.
     */
    public static int getCloudOptionType() {
        return getAppPreferences().getInt("PREF_CLOUD_OPTION_TYPE", Consts.flagTwo);
    }

    public static void setCloudOptionType(int cloudOptionType) {
        getAppPreferences().edit().putInt("PREF_CLOUD_OPTION_TYPE", cloudOptionType).commit();
    }

    /**
     * Returns null when no location has been stored, as do the other string getters with a null
     * default.
     */
    public static String getFavStorageLoc() {
        return getAppPreferences().getString("PREF_FAV_STORAGE_LOC", null);
    }

    public static void setFavStorageLoc(String defaultMark) {
        getAppPreferences().edit().putString("PREF_FAV_STORAGE_LOC", defaultMark).commit();
    }

    public static String getDefStorageLoc() {
        return getAppPreferences().getString("PREF_DEF_STORAGE_LOC", null);
    }

    public static void setDefStorageLoc(String value) {
        getAppPreferences().edit().putString("PREF_DEF_STORAGE_LOC", value).commit();
    }

    public static void setSelectedSyncProvider(String syncProvider) {
        getAppPreferences().edit().putString("PREF_SELECTED_SYNC_PROVIDER", syncProvider).commit();
    }

    public static String getSelectedSyncProvider() {
        return getAppPreferences().getString("PREF_SELECTED_SYNC_PROVIDER", null);
    }

    /**
     * Context variant: it opens the same default preferences file as the no-argument methods,
     * through the caller's context.
     */
    public static String getGdriveSessionUri(Context context) {
        return getPreferences(context).getString("PREF_GDRIVE_SESSION_URI", null);
    }

    public static void setGdriveSessionUri(Context context, String sessionUri) {
        getPreferences(context).edit().putString("PREF_GDRIVE_SESSION_URI", sessionUri).apply();
    }

    /**
     * 0 marks "not set": the current time is written only when the stored value is 0 or absent, so
     * later calls keep the first date.
     */
    public static void setInstallDateIfMissing(Context context) {
        SharedPreferences sp = getPreferences(context);
        long installDate = sp.getLong("INSTALL_DATE", 0);
        if (installDate == 0) {
            long now = System.currentTimeMillis();
            sp.edit().putLong("INSTALL_DATE", now).apply();
        }
    }

    public static long getInstallDate(Context context) {
        return getPreferences(context).getLong("INSTALL_DATE", 0);
    }

    public static String getGdriveSessionData(Context context) {
        return getPreferences(context).getString("PREF_GDRIVE_SESSION_DATA", null);
    }

    public static void setGdriveSessionData(Context context, String sessionData) {
        getPreferences(context).edit().putString("PREF_GDRIVE_SESSION_DATA", sessionData).apply();
    }

    public static boolean isGdriveRestApiFirstTime(Context context) {
        return getPreferences(context).getBoolean("PREF_GDRIVE_REST_API_FIRST_TIME", true);
    }

    public static void markGdriveRestApiNotFirstTime(Context context) {
        getPreferences(context).edit().putBoolean("PREF_GDRIVE_REST_API_FIRST_TIME", false).apply();
    }

    public static void setFirstTime(boolean firstTime) {
        getAppPreferences().edit().putBoolean("PREF_IS_FIRST_TIME", firstTime).commit();
    }

    public static void setPremium(boolean premium) {
        getAppPreferences().edit().putBoolean("PREF_IS_PREMIUM", premium).commit();
    }


    public static boolean isDropboxLinked() {
        return getAppPreferences().getBoolean("PREF_DROPBOX_LINKED", false);
    }

    public static void setDropboxLinked(boolean dropboxLinked) {
        getAppPreferences().edit().putBoolean("PREF_DROPBOX_LINKED", dropboxLinked).apply();
    }

    /**
     * Defaults to true, unlike the other Dropbox flags, which default to false.
     */
    public static boolean isDropboxLeaveCopy() {
        return getAppPreferences().getBoolean("PREF_DROPBOX_LEAVE_COPY", true);
    }

    public static void setDropboxLeaveCopy(boolean dropboxLeaveCopy) {
        getAppPreferences().edit().putBoolean("PREF_DROPBOX_LEAVE_COPY", dropboxLeaveCopy).commit();
    }

    /**
     * Stores the flag and, when it is true, records the install date if none exists yet; passing
     * false leaves the install date alone.
     */
    public static void setWizardFinished(Context context, boolean finished) {
        getPreferences(context).edit().putBoolean("WIZARD_FINISHED", finished).apply();
        if(finished) {
            setInstallDateIfMissing(context);
        }
    }

    public static boolean isWizardFinished(Context context) {
        return getPreferences(context).getBoolean("WIZARD_FINISHED", false);
    }

    /**
     * Removes the key whatever type its value has; removing an absent key changes nothing.
     */
    public static void removePref(String prefkey) {
        getAppPreferences().edit().remove(prefkey).commit();
    }

    /**
     * Missing keys give null; getString throws ClassCastException if the key holds a non-string
     * value.
     */
    public static String getPrefValue(String key) {
        return getAppPreferences().getString(key, null);
    }

    public static String getDropboxAccessToken() {
        return getAppPreferences().getString("DROPBOX_ACCESS_TOKEN", "");
    }

    public static void setDropboxAccessToken(String token) {
        getAppPreferences().edit().putString("DROPBOX_ACCESS_TOKEN", token).apply();
    }

    /**
     * The stored key is spelled DROPBOX_TOKEN_COVERTED, and any other code reading this flag must
     * use that exact spelling.
     */
    public static boolean isDropboxTokenConverted() {
        return getAppPreferences().getBoolean("DROPBOX_TOKEN_COVERTED", false);
    }

    public static void setDropboxTokenConverted(boolean converted) {
        getAppPreferences().edit().putBoolean("DROPBOX_TOKEN_COVERTED", converted).apply();
    }

    public static boolean isDropboxTokenError() {
        return getAppPreferences().getBoolean("DROPBOX_TOKEN_ERROR", false);
    }

    public static void setDropboxTokenError(boolean converted) {
        getAppPreferences().edit().putBoolean("DROPBOX_TOKEN_ERROR", converted).apply();
    }


    /**
     * Resolved on every call through App.getInstance(), so the application object must exist
     * before any method here runs.
     */
    private static SharedPreferences getAppPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds the per-item note key: "abc" becomes "note_abc", and a null key gives "note_null".
     */
    public static String noteKey(String key) {
        return String.format("note_%s", key);
    }

    public static void removeNote(String key) {
        String store = noteKey(key);
        getAppPreferences().edit().remove(store).apply();
    }

    /**
     * Returns an empty string, not null, when no note is stored.
     */
    public static String getNote(String key) {
        String store = noteKey(key);
        String note = getAppPreferences().getString(store, "");
        return note;
    }

    /**
     * Stores a caller-supplied timestamp; the getter returns 0 when none is stored.
     */
    public static void setLastRunDate(long date) {
        getAppPreferences().edit().putLong("last_run_date_key", date).commit();
    }

    public static long getLastRunDate() {
        return getAppPreferences().getLong("last_run_date_key", 0);
    }

    /**
     * instaled_date_key is separate from the INSTALL_DATE key used by setInstallDateIfMissing, and
     * neither pair of methods touches the other's key.
     */
    public static void setInstalledDate(long date) {
        getAppPreferences().edit().putLong("instaled_date_key", date).commit();
    }

    public static long getInstalledDate() {
        return getAppPreferences().getLong("instaled_date_key", 0);
    }

    /**
     * Counts upload requests in GDRIVE_UPLOAD_COUNT. A positive request adds one to the stored
     * count: below the limit the new count is stored and true is returned, while at the limit the
     * count resets to 0 and false is returned. Starting from 0, calls one to nine store 1 to 9 and
     * return true, and the tenth stores 0 and returns false. A zero or negative request is stored
     * directly as the count and returns true, so passing 0 resets it.
     */
    public static boolean canUploadToGdrive(int uploadRequest) {
        int currentUploadCount;
        if (uploadRequest > 0) {
            currentUploadCount = getGdriveUploadCount();
            currentUploadCount++;
            if (currentUploadCount >= gdriveUploadLimit) {
                getAppPreferences().edit().putInt("GDRIVE_UPLOAD_COUNT", 0).apply();
                return false;
            }
        } else {
            currentUploadCount = uploadRequest;
        }
        getAppPreferences().edit().putInt("GDRIVE_UPLOAD_COUNT", currentUploadCount).apply();
        return true;
    }

    /**
     * Same counting as canUploadToGdrive, applied to DROPBOX_UPLOAD_COUNT with dropboxUploadLimit.
     */
    public static boolean canUploadToDropbox(int uploadRequest, Context context) {
        int dropboxUploadCount;
        if (uploadRequest > 0) {
            dropboxUploadCount = getDropboxUploadCount(context);
            dropboxUploadCount++;
            if (dropboxUploadCount >= dropboxUploadLimit) {
                getAppPreferences().edit().putInt("DROPBOX_UPLOAD_COUNT", 0).apply();
                return false;
            }
        } else {
            dropboxUploadCount = uploadRequest;
        }
        getAppPreferences().edit().putInt("DROPBOX_UPLOAD_COUNT", dropboxUploadCount).apply();
        return true;
    }

    public static int getGdriveUploadCount() {
        return getAppPreferences().getInt("GDRIVE_UPLOAD_COUNT", 0);
    }

    /**
     * Exceptions from the read, such as a ClassCastException when the key holds another type, are
     * printed and give 0.
     */
    public static int getDropboxUploadCount(Context context) {
        try {
            return getAppPreferences().getInt("DROPBOX_UPLOAD_COUNT", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
}
