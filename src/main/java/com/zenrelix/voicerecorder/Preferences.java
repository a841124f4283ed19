/*
 * Holds string constants shared across the app, grouped by the existing comments into general,
 * cloud, sound, Drive folder and Dropbox entries. Each PREF_ constant's value spells out its own
 * field name, so changing a value changes the key text itself, while renaming a field leaves the
 * key unchanged. The two Dropbox entries differ from the rest: they carry no PREF_ prefix and
 * their values are not their names.
 */
package com.zenrelix.voicerecorder;

public class Preferences {
    // PREFERENCE KEYS
    public static final String PREF_IS_FIRST_TIME = "PREF_IS_FIRST_TIME";
    public static final String PREF_FILE_NUMBER = "PREF_FILE_NUMBER";
    public static final String PREF_ROOT_LOC = "PREF_ROOT_LOC";
    public static final String PREF_DEF_STORAGE_LOC = "PREF_DEF_STORAGE_LOC";
    public static final String PREF_FAV_STORAGE_LOC = "PREF_FAV_STORAGE_LOC";
    public static final String PREF_SELECTED_SYNC_PROVIDER = "PREF_SELECTED_SYNC_PROVIDER";
    public static final String PREF_IS_PREMIUM = "PREF_IS_PREMIUM";

    // CLOUD SETTINGS
    public static final String PREF_CLOUD_AUTO_SYNC = "PREF_CLOUD_AUTO_SYNC";
    public static final String PREF_DROPBOX_LEAVE_COPY = "PREF_DROPBOX_LEAVE_COPY";
    public static final String PREF_CLOUD_OPTION_TYPE = "PREF_CLOUD_OPTION_TYPE";

    public static final String PREF_QUALITY_LEVEL = "PREF_QUALITY_LEVEL";
    public static final String PREF_NOTIFY_SOUND = "PREF_NOTIFY_SOUND";
    public static final String PREF_NOTIFY_SOUND_VOLUME = "PREF_NOTIFY_SOUND_VOLUME";
    public static final String PREF_NOTIFY_SOUND_TYPE = "PREF_NOTIFY_SOUND_TYPE";
    public static final String PREF_NOTIFY_AFTER_CALL = "PREF_NOTIFY_AFTER_CALL";

    // Drive folder IDs
    public static final String PREF_VOICE_X_FOLDER_DRIVE_ID = "PREF_VOICE_X_FOLDER_DRIVE_ID";
    public static final String PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID = "PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID";
    public static final String PREF_FAVORITES_FOLDER_DRIVE_ID = "PREF_FAVORITES_FOLDER_DRIVE_ID";

    // Dropbox
    public static final String DB_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DB_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
}
