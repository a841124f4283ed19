/*
 * App-wide constants: preference keys and a store link for the rating prompt, ad unit ids,
 * recording states, integer codes that FinishBroadcastReceiver and handlers use as Message.what
 * values, broadcast intent names, cloud sync options and a request code. Only the string keys at
 * the top are final. The int and intent-name fields are plain static fields, so any code can
 * reassign them.
 */
package com.zenrelix.voicerecorder;

public class Consts {

    public static final String APP_RATER_PREF    = "apprater_voice_x";
    public static final String LAUNCH_COUNT      = "launch_count_voice_x";
    public static final String DATE_FIRST_LAUNCH = "date_firstlaunch_voice_x";
    public static final String DONT_SHOW_AGAIN   = "dontshowagain_voice_x";
    public static final String MARKET_LINK   = "market://details?id=com.zenrelix.voicerecorder";

    public static final String ADMOB_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";


    /**
     * Recorder states take the values 0 to 4, from IDLE to DONE.
     */
    public static int IDLE = 0;
    public static int PAUSED = 1;
    public static int RECORDING = 2;
    public static int RESUMED = 3;
    public static int DONE = 4;

    /**
     * These codes are matched against Message.what. FinishBroadcastReceiver sends
     * NOTIFY_PAYMENT_STATUS_CHANGE and forwards any positive sync_status extra as the code.
     */
    public static  int DATACHANGED_REFRESH_ALL = 1;
    public static  int DATACHANGED_FAVORITES_MOVED = 2;
    public static  int DATACHANGED_SYNC_STATUS = 3;
    public static  int DATACHANGED_FILE_DELETED = 4;
    public static  int NOTIFY_REFRESH_GUI = 5;
    public static  int NOTIFY_PAYMENT_STATUS_CHANGE = 6;
    public static  int DATACHANGED_FROM_SERVICE_REFRESH_ALL = 7;
    public static  int DATACHANGED_FILE_UPLOADED = 8;
    public static  int DATACHANGED_FILE_RENAMED = 9;
    public static  int DATACHANGED_NOTE_CHANGED = 10;

    public static String SYNC_INTENT_NAME = "SYNC_INTENT_FILE_CHANGED";
    public static String PURCHASE_INTENT_NAME = "PURCHASE_INTENT";

    public static  int CLOUD_OPTION_MANUAL = 1;
    public static  int CLOUD_OPTION_AUTO = 2;
    public static int CLOUD_OPTION_ONLY_FAVORITES =  1;

    public static int RESOLVE_CONNECTION_REQUEST_CODE = 666;

}
