/*
 * Runs recording as a foreground service driven by command intents. runService puts a command in
 * COMMAND_KEY, and onStart dispatches START, PAUSE, RESUME or STOP to RecordManager, AudioIn, the
 * timer runnable and the notifications. START gets the file path from RecordManager, starts
 * AudioIn writing to it, takes a partial wake lock and starts a 300 ms timer that pushes HH:MM:SS
 * digits to RecordingFragment. The static instance set in onCreate backs the static getters and
 * the notification builders, so onCreate has to run before either is used. STOP tears everything
 * down and calls stopSelf, and onDestroy repeats the same cleanup.
 */
package com.zenrelix.voicerecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * 
 * Foreground service for voice recording. UI components start/pause/resume/stop
 * recording by sending commands to this service; it drives AudioIn, keeps the
 * elapsed recording time and shows the recording notification.
 *
 */
public class RecordService extends Service implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    private static final String TAG = "RecordService";

    /**
     * Extra that holds one of START, PAUSE, RESUME or STOP; a missing extra reads as -1 and
     * matches no case.
     */
    public static final String COMMAND_KEY = "COMMAND_KEY";
    public static final String FILE_PATH = "FILE_PATH";
    public static final int START = 0;
    public static final int PAUSE = 1;
    public static final int RESUME = 2;
    public static final int STOP = 3;

    /**
     * Guards wake lock creation. Because it is the PlayService class object, any code that
     * synchronizes on that class shares this monitor.
     */
    private static final Object LOCK;
    private static final String WAKELOCK_KEY;

    static {
        LOCK = PlayService.class;
        WAKELOCK_KEY = "RECORD_SERVICE_REGISTER_ID_WAKE_LOCK";
    }

    /**
     * Used by startForeground and by both notification builders, so each call replaces the one
     * foreground notification instead of adding another.
     */
    public static final int RECORDING_NOTIFICATION_ID = 666;

    private AudioIn audioIn;


    /**
     * Set in onCreate and never cleared here. The static getters fall back to defaults while it is
     * null, but the notification builders dereference it with no check.
     */
    private static RecordService instance;

    private PowerManager.WakeLock sWakeLock;

    private SharedPreferences sharedPrefs;

    /**
     * Released and set to null by PAUSE, STOP and onDestroy whenever it is non-null.
     */
    public MediaPlayer mediaPlayer = null;

    /**
     * Set by START and reused by RESUME, so every AudioIn after a pause writes to the same path.
     */
    private String filePath = "";

    private boolean paused = false;

    private boolean recording = false;

    private boolean stopped = false;

    /**
     * startTime is when START ran, pausedTime is when the current pause began, and silentTime is
     * the total paused milliseconds subtracted from the elapsed time.
     */
    private long startTime = 0;
    private long pausedTime = 0;
    private long silentTime = 0;

    /**
     * Tens and units digits of the elapsed hours, minutes and seconds, read by the static getters
     * and pushed to RecordingFragment.
     */
    private int hours1 = 0;
    private int hours2 = 0;
    private int minutes1 = 0;
    private int minutes2 = 0;
    private int seconds1 = 0;
    private int seconds2 = 0;

    private Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads the recording state from MainAppData rather than the local recording field.
            // While it reports not recording, the else branch records when the pause began, but
            // only once.
            if(isServiceRecording()) {
                
                long currentTime = System.currentTimeMillis();

                // The first tick after a pause adds the gap. Example: start at 0, pause at 10000,
                // tick at 25000 adds 15000, so at 40000 the elapsed time is (40000 - 0 - 15000) /
                // 1000 = 25 s.
                if(paused) {
                    silentTime += currentTime - pausedTime;
                    paused = false;
                }

                // Example split: 3725 s gives 62 minutes and 1 hour, then 2 minutes and 5 seconds,
                // so the digits show 01:02:05. From 100 hours on, hours1 goes above 9.
                int differentInSecs =
                        (int) ((currentTime - startTime - silentTime) / 1000);

                int differentInMins = differentInSecs / 60;

                int differentInHours = differentInMins / 60;

                differentInMins = differentInMins % 60;
                differentInSecs = differentInSecs % 60;

                hours1 = differentInHours / 10;
                hours2 = differentInHours % 10;

                minutes1 = differentInMins / 10;
                minutes2 = differentInMins % 10;

                seconds1 = differentInSecs / 10;
                seconds2 = differentInSecs % 10;

                RecordingFragment.updateHours1View(hours1, false);
                RecordingFragment.updateHours2View(hours2, false);
                RecordingFragment.updateMinutes1View(minutes1, false);
                RecordingFragment.updateMinutes2View(minutes2, false);
                RecordingFragment.updateSeconds1View(seconds1, false);
                RecordingFragment.updateSeconds2View(seconds2, false);
            } else {

                if(!paused) {

                    pausedTime = System.currentTimeMillis();
                    paused = true;

                }
            }


            // Re-posts itself every 300 ms, so the display updates several times a second. Only
            // removeCallbacks in PAUSE and STOP ends the loop.
            timerHandler.postDelayed(this, 300);
        }
    };

    /**
     * Enters the foreground with the recording notification before any command is handled. Its
     * request codes 5 and 6 are the same as in sendRecNotification, so the same PendingIntents are
     * reused.
     */
    @Override
    public void onCreate(){
        super.onCreate();

        instance = this;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(instance.getApplicationContext());
        builder.setAutoCancel(true);
        builder.setContentTitle(instance.getApplicationContext().getText(R.string.voicex_status));
        builder.setContentText(instance.getApplicationContext().getText(R.string.rec_recording_status));
        builder.setSmallIcon(R.drawable.notif_rec_btn_small);
        builder.setOngoing(true);

        // start attach actions
        Intent pauseIntent = new Intent(instance.getApplicationContext(), RecordService.class);

        pauseIntent.putExtra(RecordService.COMMAND_KEY, RecordService.PAUSE);

        // PendingIntent matching ignores extras, so the pause and stop intents to this service
        // need different request codes to stay two separate PendingIntents.
        PendingIntent pausePendingIntent = PendingIntent.getService(instance.getApplicationContext(), 5, pauseIntent, 0);

        Intent stopIntent = new Intent(instance.getApplicationContext(), RecordService.class);

        stopIntent.putExtra(RecordService.COMMAND_KEY, RecordService.STOP);

        PendingIntent stopPendingIntent = PendingIntent.getService(instance.getApplicationContext(), 6, stopIntent, 0);

        builder.addAction(R.drawable.notif_pause_btn, instance.getApplicationContext().getText(R.string.pause_low), pausePendingIntent);
        builder.addAction(R.drawable.notif_stop_btn, instance.getApplicationContext().getText(R.string.done_low), stopPendingIntent);

        Intent intent2 = new Intent(instance.getApplicationContext(), VoiceRecorder.class);
        PendingIntent contentIntent = PendingIntent.getActivity(instance.getApplicationContext(), 0, intent2, 0);
        builder.setContentIntent(contentIntent);
        // end attach actions

        Notification note = builder.build();
        startForeground(RECORDING_NOTIFICATION_ID, note);

    }

    private boolean isServiceRecording() {
        return MainAppData.getInstance().isRecording();
    }

    /**
     * Uses the older onStart callback. A null intent is ignored, and any non-null one marks the
     * service running, even one with an unknown command.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null){
            MainAppData.getInstance().setRecordServiceRunning(true);
            switch(intent.getIntExtra(RecordService.COMMAND_KEY, -1)){
                case START:
                    try{
                        // A null path means nothing starts, either because RecordManager is
                        // already recording or because no file could be made.
                        filePath = RecordManager.getInstance().startRecording();
                        if (filePath != null) {
                            startTime = System.currentTimeMillis();

                            recording = true;
                            paused = false;
                            stopped = false;

                            // The timer is posted with no delay, so the first digits appear at
                            // once.
                            timerHandler.postDelayed(timerRunnable, 0);

                            RecordingFragment.onStartPerformed();

                            acquireWakeLock(getApplicationContext());

                            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                            audioIn = new AudioIn(filePath, this.getApplicationContext());

                            audioIn.start();

                            sendRecNotification();

                        }
                    }
                    catch(Exception e) {
                        // Flags, timer and wake lock set earlier in this block stay as they were;
                        // only AudioIn is stopped, if it was created.
                        Log.e(TAG, "RecordService::onStart caught unexpected exception", e);
                    
                        if(audioIn != null) {
                            audioIn.stopRec();
                        }
                    }
                    break;
                case PAUSE:
                    RecordManager.getInstance().pauseRecording();

                    // Setting pausedTime and paused here means the runnable's own pause capture is
                    // skipped. The next RESUME tick then adds the full gap to silentTime.
                    pausedTime = System.currentTimeMillis();

                    recording = false;
                    paused = true;
                    stopped = false;

                    timerHandler.removeCallbacks(timerRunnable);

                    RecordingFragment.onPausePerformed();

                    try {
                        if(audioIn != null) {
                            audioIn.stopRec();
                            audioIn = null;
                        }

                        MainAppData.getInstance().newSignalData(0);
                    } catch (Exception e) {
                        Log.e(TAG, "Record Service onDestroy error", e);
                    }

                    Log.i(TAG, "RecordService::onDestroy calling recorder.release(2)");
                    if(mediaPlayer != null) {
                        try {
                            Log.i(TAG, "RecordService::onDestroy calling recorder.release()3");
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            Log.i(TAG, "RecordService::onDestroy calling recorder.release()2");
                        } catch (Exception e) {
                            Log.e(TAG, "Player Release Exception:", e);
                        }
                    }

                    sendPauseNotification();

                    break;
                case RESUME:
                    // Depends on filePath from an earlier START. paused is left true so the first
                    // tick folds the pause length into silentTime, and the wake lock from START is
                    // still held.
                    RecordManager.getInstance().resumeRecording();
                    recording = true;
                    stopped = false;

                    timerHandler.postDelayed(timerRunnable, 0);

                    RecordingFragment.onResumePerformed();

                    sendRecNotification();

                    // Each resume builds a new AudioIn on the same path, because PAUSE stopped the
                    // old one and dropped it.
                    audioIn = new AudioIn(filePath, this.getApplicationContext());
                    audioIn.start();

                    break;
                case STOP:
                    // RecordManager measures and uploads the file here, before AudioIn is stopped
                    // further down.
                    RecordManager.getInstance().stopRecording();

                    timerHandler.removeCallbacks(timerRunnable);

                    // Cleared so the next START counts from zero; startTime itself is reset only
                    // in START.
                    silentTime = 0;

                    recording = false;
                    paused = false;
                    stopped = true;

                    RecordingFragment.onStopPerformed();

                    try {
                        if(audioIn != null) {
                            audioIn.stopRec();
                            audioIn = null;
                        }

                        MainAppData.getInstance().newSignalData(0);
                    } catch (Exception e) {
                        Log.e(TAG, "Record Service onDestroy error", e);
                    }

                    Log.i(TAG, "RecordService::onDestroy calling recorder.release(2)");
                    if(mediaPlayer != null) {
                        try {
                            Log.i(TAG, "RecordService::onDestroy calling recorder.release()3");
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            Log.i(TAG, "RecordService::onDestroy calling recorder.release()2");
                        } catch (Exception e) {
                            Log.e(TAG, "Player Release Exception:", e);
                        }
                    }

                    MainAppData.getInstance().setRecNotification(false);
                    MainAppData.getInstance().setPauseRecNotification(false);

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(RECORDING_NOTIFICATION_ID);

                    releaseWakeLock();

                    stopForeground(true);

                    // Leads to onDestroy, whose repeated cleanup skips AudioIn and the player
                    // because both are already null.
                    stopSelf();

                    break;
            }
        }
    }

    /**
     * Lets UI code send a command without binding. startService creates the service first if
     * needed, then delivers the intent to onStart.
     */
    public static void runService(Context context, int operation){
        Intent intent = new Intent(context, RecordService.class);
        intent.putExtra(RecordService.COMMAND_KEY, operation);
        context.startService(intent);
    }


    /**
     * Repeats the STOP teardown so the flags, AudioIn, the player and the notification are also
     * cleared when the service ends without a STOP command.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainAppData.getInstance().setRecordServiceRunning(false);

        MainAppData.getInstance().setRecNotification(false);
        MainAppData.getInstance().setPauseRecNotification(false);

        Log.i(TAG, "RecordService::onDestroy calling recorder.release(1)");

        try {
            if(audioIn != null) {
                audioIn.stopRec();
                audioIn = null;
            }

            MainAppData.getInstance().newSignalData(0);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(RECORDING_NOTIFICATION_ID);
        } catch (Exception e) {
            Log.e(TAG, "Record Service onDestroy error", e);
        }

        Log.i(TAG, "RecordService::onDestroy calling recorder.release(2)");
        if(mediaPlayer != null) {
            try {
                Log.i(TAG, "RecordService::onDestroy calling recorder.release()3");
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                Log.i(TAG, "RecordService::onDestroy calling recorder.release()2");
            } catch (Exception e) {
                Log.e(TAG, "Player Release Exception:", e);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(RecordService.RECORDING_NOTIFICATION_ID);
        notificationManager.cancel(999);

        Log.d(TAG, "RecordService.onTaskRemoved()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so commands arrive only through start intents.
        return null;  // this is a one-way call
    }

    /**
     * Sets the MainAppData flags to the recording state and then replaces the notification under
     * the shared id. Like onCreate, it adds pause and stop actions with request codes 5 and 6.
     */
    public static void sendRecNotification() {

        MainAppData.getInstance().setRecNotification(true);
        MainAppData.getInstance().setPauseRecNotification(false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(instance.getApplicationContext());
        builder.setAutoCancel(true);
        builder.setContentTitle(instance.getApplicationContext().getText(R.string.voicex_status));
        builder.setContentText(instance.getApplicationContext().getText(R.string.rec_recording_status));
        builder.setSmallIcon(R.drawable.notif_rec_btn_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(instance.getApplicationContext().getResources(),
                R.drawable.notif_rec_btn));
        builder.setOngoing(true);

        // start attach actions
        Intent pauseIntent = new Intent(instance.getApplicationContext(), RecordService.class);

        pauseIntent.putExtra(RecordService.COMMAND_KEY, RecordService.PAUSE);

        PendingIntent pausePendingIntent = PendingIntent.getService(instance.getApplicationContext(), 5, pauseIntent, 0);

        Intent stopIntent = new Intent(instance.getApplicationContext(), RecordService.class);

        stopIntent.putExtra(RecordService.COMMAND_KEY, RecordService.STOP);

        PendingIntent stopPendingIntent = PendingIntent.getService(instance.getApplicationContext(), 6, stopIntent, 0);

        builder.addAction(R.drawable.notif_pause_btn, instance.getApplicationContext().getText(R.string.pause_low), pausePendingIntent);
        builder.addAction(R.drawable.notif_stop_btn, instance.getApplicationContext().getText(R.string.done_low), stopPendingIntent);

        Intent intent2 = new Intent(instance.getApplicationContext(), VoiceRecorder.class);
        PendingIntent contentIntent = PendingIntent.getActivity(instance.getApplicationContext(), 0, intent2, 0);
        builder.setContentIntent(contentIntent);
        // end attach actions

        Notification note = builder.build();
        NotificationManager notificationManager =
            (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(RECORDING_NOTIFICATION_ID, note);
    }

    /**
     * The paused version shows a resume action with request code 7 and a stop action with request
     * code 8. These differ from the recording notification's codes, so its PendingIntents stay
     * separate.
     */
    public static void sendPauseNotification() {

        MainAppData.getInstance().setRecNotification(false);
        MainAppData.getInstance().setPauseRecNotification(true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(instance.getApplicationContext());
        builder.setAutoCancel(true);
        builder.setContentTitle(instance.getApplicationContext().getText(R.string.voicex_status));
        builder.setContentText(instance.getApplicationContext().getText(R.string.rep_paused_status));
        builder.setSmallIcon(R.drawable.notif_pause_btn_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(instance.getApplicationContext().getResources(),
                R.drawable.notif_pause_btn));
        builder.setOngoing(true);

        // start attach actions
        Intent resumeIntent = new Intent(instance.getApplicationContext(), RecordService.class);

        resumeIntent.putExtra(RecordService.COMMAND_KEY, RecordService.RESUME);

        PendingIntent resumePendingIntent = PendingIntent.getService(instance.getApplicationContext(), 7, resumeIntent, 0);

        Intent stopIntent = new Intent(instance.getApplicationContext(), RecordService.class);

        stopIntent.putExtra(RecordService.COMMAND_KEY, RecordService.STOP);

        PendingIntent stopPendingIntent = PendingIntent.getService(instance.getApplicationContext(), 8, stopIntent, 0);

        builder.addAction(R.drawable.notif_rec_btn, instance.getApplicationContext().getText(R.string.resume_low), resumePendingIntent);
        builder.addAction(R.drawable.notif_stop_btn, instance.getApplicationContext().getText(R.string.done_low), stopPendingIntent);

        Intent intent2 = new Intent(instance.getApplicationContext(), VoiceRecorder.class);
        PendingIntent contentIntent = PendingIntent.getActivity(instance.getApplicationContext(), 0, intent2, 0);
        builder.setContentIntent(contentIntent);
        // end attach actions

        Notification note = builder.build();
        NotificationManager notificationManager =
            (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(RECORDING_NOTIFICATION_ID, note);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.i(TAG, "RecordService got MediaRecorder onInfo callback with what: " + what + " extra: " + extra);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
           Log.e(TAG, "RecordService got MediaRecorder onError callback with what: " + what + " extra: " + extra);
           // Releases whichever recorder reported the error, so that object can't be used
           // afterwards.
           mr.release();
    }

    /**
     * The partial wake lock keeps the CPU running with the screen off. It is created once per
     * service object and reused, and acquire is called outside the lock on every START.
     */
    private void acquireWakeLock(Context c) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager mgr =
                        (PowerManager) c.getSystemService(Context.POWER_SERVICE);
                sWakeLock =
                        mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
        sWakeLock.acquire();
    }

    /**
     * Releases only a lock that is currently held, so calling it when none was acquired does
     * nothing.
     */
    private void releaseWakeLock() {
        synchronized (LOCK) {
            if (sWakeLock != null && sWakeLock.isHeld())
                sWakeLock.release();
        }
    }

    /**
     * These static getters give UI code the timer and state without a binding, returning false or
     * 0 while no instance exists.
     */
    public static boolean isPaused() {
        return instance != null ? instance.paused : false;
    }

    public static boolean isRecording() {
        return instance != null ? instance.recording : false;
    }

    public static boolean isStopped() {
        return instance != null ? instance.stopped : false;
    }

    public static int getHours1() {
        return instance != null ? instance.hours1 : 0;
    }

    public static int getHours2() {
        return instance != null ? instance.hours2 : 0;
    }

    public static int getMinutes1() {
        return instance != null ? instance.minutes1 : 0;
    }

    public static int getMinutes2() {
        return instance != null ? instance.minutes2 : 0;
    }

    public static int getSeconds1() {
        return instance != null ? instance.seconds1 : 0;
    }

    public static int getSeconds2() {
        return instance != null ? instance.seconds2 : 0;
    }
}
