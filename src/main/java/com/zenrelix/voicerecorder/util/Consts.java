package com.zenrelix.voicerecorder.util;

/**
 * Shared broadcast action strings and integer codes. The fields are public and non-final, so any
 * code can change them at runtime.
 */
public class Consts {
    /**
     * Intent to broadcast after failed upload
     */
    public static String uploadFailedAction = "UPLOAD_FAILED";

    /**
     * Intent to broadcast when a banner ad is loaded
     */
    public static String bannerAdLoadedAction = "banner_ad_loaded_broadcast";

    /**
     * Intent to broadcast when a audio player activity is closed
     */
    public static String audioPlayerClosedAction = "audio_player_closed";

    /**
     * Intent to broadcast old file
     */
    public static String oldFileAction = "old_file_broadcast";

    /**
     * The integer codes run from 0 to 14 with a few numbers skipped; values that overlap, such as
     * 2 and 3, are told apart only by the code using them.
     */
    public static int defaultCode = 0;

    public static int recordPausedCode = 1;
    public static int recordStartedCode = 2;
    public static int recordResumedCode = 3;
    public static int fileMovedCode = 2;
    public static int uploadStartedCode = 3;

    public static int fileDeletedCode = 4;
    public static int statusCodeSix = 6;

    public static int renameStartedCode = 8;

    public static int backupFoundCode = 9;

    public static int restoreCompleteCode = 10;

    public static int restoreProgressCode = 11;

    public static int syncStatusCode = 12;

    public static int syncPlusStatusCode = 13;

    public static int syncPlusResetCode = 14;

    /**
     * Sync file changed
     */
    public static String syncFileChangedAction = "SYNC_INTENT_FILE_CHANGED";

    /**
     * Purchase added
     */
    public static String purchaseAction = "PURCHASE_INTENT";

    /**
     * Start the purchase cycle
     */
    public static String purchaseRequestAction = "PURCHASE_REQUEST_INTENT";

    /**
     * Same values as recordPausedCode and recordStartedCode, so a receiver cannot tell them apart
     * by value alone.
     */
    public static int flagTwo = 2;

    public static int flagOne = 1;

    /**
     * Native ads list loaded
     */
    public static String nativeAdsListAction = "NATIVE_ADS_LIST_LOADED";

    /**
     * Silence status broadcast
     */
    public static String silenceStatusAction = "SILENCE_BROADCAST_STATUS";

    public static String dbEntitiesCreatedAction = "DB_ENTITIES_CREATED";
}
