/*
 * Runs recording as an Android service driven by integer commands in intents: 0 starts, 1 pauses,
 * 2 resumes and 3 stops with an optional save flag. Below API 26 commands go through startService;
 * from API 26 the service is bound, brought to the foreground on first contact, and later commands
 * go straight to handleCommand. handleCommand coordinates RecordManager for the file and status,
 * an AudioIn thread for capture, the notification and a wake lock. A ticker on the main handler
 * polls MainAppData's shared flag every 100 ms to total the paused time and broadcast the paused
 * state, and static accessors read the current instance so the UI can query state and elapsed
 * time.
 */
package com.zenrelix.voicerecorder.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.ui.fragments.RecordingFragment;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.NotificationHelper;
import com.zenrelix.voicerecorder.util.Preferences;

import java.lang.ref.WeakReference;

public class RecordService extends Service implements
        MediaRecorder.OnInfoListener,
        MediaRecorder.OnErrorListener {

    public static final String TAG = "RecordService";

    /**
     * Set in onCreate and read by the static accessors; isServiceRunning checks instanceRef
     * instead, which onDestroy and a stop clear.
     */
    private static RecordService instance = null;
    private static WeakReference instanceRef = null;

    public static final String COMMAND_KEY = "COMMAND_KEY";
    public static final String SAVE_AUDIO_KEY = "SAVE_AUDIO_KEY";

    /**
     * Wake lock creation and release synchronise on the PlayService class object, so they are
     * serialised with any code that locks on that class.
     */
    private static final Object lock = com.zenrelix.voicerecorder.audio.PlayService.class;
    private PowerManager.WakeLock wakeLock;

    public MediaPlayer player = null;

    private AudioIn audioIn;

    private String tempPath = "";
    private int audioFormat = 100;

    private boolean paused = false;
    private boolean recording = false;
    private boolean stopped = false;

    /**
     * Elapsed time is now minus startTime minus pausedDuration: started at 0 and paused from 3000
     * to 5000, at 8000 it is 8000 - 0 - 2000 = 6000.
     */
    private long startTime = 0;
    private long pauseTime = 0;
    private long pausedDuration = 0;

    private RecordBinder binder = new RecordBinder();

    private boolean foregroundStarted = false;


    /**
     * One notification id serves the foreground, recording and paused notifications, so each
     * notify replaces the same entry.
     */
    private static final int REC_NOTIFY = 666;

    public RecordService() {
    }

    private Handler handler = new Handler();
    /**
     * While the shared flag is enabled, a pending pause is closed and its length added; while it
     * is disabled, the first tick records when the pause began. Paused at 10000 and re-enabled
     * when a tick runs at 12500, pausedDuration grows by 2500.
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Check state (pause/active), adjust time
            if (isPauseAllowed()) {
                long now = System.currentTimeMillis();
                if (paused == true) {
                    pausedDuration = pausedDuration + (now - pauseTime);
                    paused = false;
                }

            } else {
                if (paused == false) {
                    pauseTime = System.currentTimeMillis();
                    paused = true;
                }
            }
            // Reposts itself before broadcasting, so it runs every 100 ms until a pause or stop
            // removes it.
            handler.postDelayed(this, 100L);
            sendPausedBroadcast(paused);
        }
    };

    /**
     * The wake lock is made once and reused; acquire has no timeout, so the CPU stays on until
     * releaseWakeLock runs at stop.
     */
    private void acquireWakeLock(Context c) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager mgr = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
                wakeLock =
                        mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "RECORD_SERVICE_REGISTER_ID_WAKE_LOCK");
            }
        }
        wakeLock.acquire();
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed. serviceRunning is read before
     * the bind, because creation sets the instance. A running service gets the command directly;
     * otherwise ensureForeground sends the intent through startForegroundService, and
     * onStartCommand then runs the command.
     */
    public static void bindAndRun(Context context, final Intent intent) {
        try {
            final Context appContext = context.getApplicationContext();
            final Intent bindIntent = new Intent(context, RecordService.class);
            final boolean serviceRunning = isServiceRunning();

            appContext.bindService(bindIntent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    if (iBinder instanceof RecordBinder) {
                        RecordBinder thisBinder = (RecordBinder) iBinder;
                        RecordService service = thisBinder.getService();
                        if (service != null) {
                            if (serviceRunning) {
                                service.handleCommand(intent);
                            } else {
                                service.ensureForeground(intent);
                            }
                        }
                    }
                    // Unbinds right after one dispatch; the bind only exists to reach the service
                    // object.
                    appContext.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // nothing to do
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            Log.e(TAG,"",e);
        }
    }

    /**
     * While paused the value is frozen at pauseTime, so it stays constant until resume; with no
     * instance it is 0.
     */
    public static long getElapsedTime() {
        if (instance != null) {
            if (isPausedNow()) {
                return (instance.pauseTime - instance.startTime - instance.pausedDuration);
            } else {
                long now = System.currentTimeMillis();
                return (now - instance.startTime - instance.pausedDuration);
            }
        }
        return 0;
    }

    public static boolean isPausedNow() {
        if (instance != null) {
            return instance.paused;
        }
        return false;
    }

    public static boolean isRecording() {
        if (instance != null) {
            return instance.recording;
        }
        return false;
    }

    private boolean isServiceReady() {
        return true;
    }

    /**
     * Goes by the weak reference, which onDestroy and a stop clear, so a stopped service reads as
     * not running even while instance still refers to it.
     */
    public static boolean isServiceRunning() {
        try {
            if (instance != null) {
                RecordService instanceThis = (RecordService) instanceRef.get();
                if (instanceThis != null) {
                    return instanceThis.isServiceReady();
                }
            }
        } catch (Throwable t) {
            // ignored, the service is treated as not running
        }
        return false;
    }
    /**
     * An enabled shared flag means recording should run; a disabled one means the ticker treats
     * recording as paused.
     */
    private boolean isPauseAllowed() {
        boolean allowed = MainAppData.getInstance().isSharedEnabled();

        return allowed;
    }

    public static boolean isStopped() {
        if (instance != null) {
            return instance.stopped;
        }
        return false;
    }


    @Override
    public IBinder onBind(Intent arg0) {
        binder.setService(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        return false;

    }

    @Override
    public void onRebind(Intent intent) {


    }


    @Override
    public void onCreate() {
        super.onCreate();
        instanceRef = new WeakReference(this);

        instance = this;
        // Below API 26 the service goes into the foreground as soon as it is created; from API 26
        // ensureForeground does this instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get the paused state.
     */
    private void sendPausedBroadcast(boolean paused) {
        Intent intent = new Intent(Consts.silenceStatusAction);
        intent.putExtra("paused_status", paused);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

    }


    /**
     * Resets the shared MainAppData flags, stops capture, cancels the notification and releases
     * the player, each inside its own catch so one failure does not skip the rest.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instanceRef!=null) {
            instanceRef.clear();
        }
        MainAppData.getInstance().setActive(false);
        MainAppData.getInstance().setMicActive(false);
        MainAppData.getInstance().setRecordingPaused(false);

        Log.i(TAG, "RecordService::onDestroy calling recorder.release(1)");

        try {
            if (audioIn!=null) {
                audioIn.stopRecording();
                audioIn = null;
            }
            NotificationManager notifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyMgr.cancel(REC_NOTIFY);

        } catch (Exception e) {
            Log.e(TAG, "Record Service onDestroy error", e);
        }


        Log.i(TAG, "RecordService::onDestroy calling recorder.release(2)");
        if (player != null) {
            try {

                Log.i(TAG, "RecordService::onDestroy calling recorder.release()3");
                player.stop();
                player.release();
                player = null;
                Log.i(TAG, "RecordService::onDestroy calling recorder.release()2");
            } catch (Exception e) {
                Log.e(TAG, "Player Release Exception:",e);
            }

        }

    }


    private void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    public static void sendCommand(Context context, int command) {
        Intent intent = new Intent(context, RecordService.class);
        intent.putExtra(COMMAND_KEY, command);
        startServiceCompat(context, intent);
    }

    /**
     * sendCommand leaves out the save extra, and command 3 reads it with a default of true, so a
     * plain stop command saves the recording.
     */
    public static void sendCommandWithSave(Context context, int command, Boolean saveAudio) {
        Intent intent = new Intent(context, RecordService.class);
        intent.putExtra(COMMAND_KEY, command);
        intent.putExtra(SAVE_AUDIO_KEY, saveAudio);

        startServiceCompat(context, intent);
    }

    // From API 26 on the service is bound first and then brought to the foreground
    private static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            bindAndRun(context, intent);
        }
    }


    public static void showPausedNotification() {
        MainAppData.getInstance().setMicActive(false);
        MainAppData.getInstance().setRecordingPaused(true);

        Notification noclife =
                NotificationHelper.create(
                        instance.getApplicationContext()).buildRecordPausedNotification();
        NotificationManager notifyMgr =
                (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(REC_NOTIFY, noclife);
    }

    public static void showRecordingNotification() {

        MainAppData.getInstance().setMicActive(true);
        MainAppData.getInstance().setRecordingPaused(false);
        Notification noclife =
                NotificationHelper.create(
                        instance.getApplicationContext()).buildRecordNotification();
        NotificationManager notifyMgr =
                (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(REC_NOTIFY, noclife);
    }


    /**
     * Marks the app active first; a missing command reads as -1 and, like any other unknown value,
     * does nothing more.
     */
    public void handleCommand(Intent cmdintent) {

        MainAppData.getInstance().setActive(true);
        int command = cmdintent.getIntExtra(COMMAND_KEY, -1);
        switch (command) {
            case 0:
                try {

                    // The format comes from preferences and RecordManager creates the file; a null
                    // path means start failed, and the service state is left as it was.
                    audioFormat = Preferences.getAudioEncoding();
                    tempPath = RecordManager.getInstance().startRecording(audioFormat);

                    if (tempPath != null) {
                        // Timing, the ticker and capture start only after the file exists.
                        startTime = System.currentTimeMillis();
                        recording = true;
                        paused = false;
                        stopped = false;
                        handler.postDelayed(ticker, 0L);
                        RecordingFragment.onRecordResumed();

                        // The wake lock is taken before capture begins so recording goes on with
                        // the screen off.
                        acquireWakeLock(getApplicationContext());
                        // AudioIn is a thread writing to the temp path; stop later joins it before
                        // the file is measured.
                        audioIn = new AudioIn(tempPath);
                        audioIn.start();
                        showRecordingNotification();

                    }

                } catch (Exception e) {
                    Log.e(TAG, "RecordService::onStart caught unexpected exception", e);
                    if (audioIn!=null) {
                        audioIn.stopRecording();
                    }
                }

                break;
            case 1:
                // RecordManager clears the shared flag and the ticker is removed; pauseTime is set
                // only if not already paused, so a repeated pause keeps the first pause start.
                RecordManager.getInstance().pauseRecording();
                handler.removeCallbacks(ticker);
                if (paused == false) {
                    pauseTime = System.currentTimeMillis();
                    paused = true;
                }
                recording = false;
                stopped = false;

                // The UI gets the elapsed time frozen at pauseTime.
                RecordingFragment.onRecordPaused(getElapsedTime());
                try {
                    if (audioIn!=null) {
                        audioIn.pauseRecording();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Record Service onDestroy error", e);
                }

                Log.d(TAG, "RecordService::onDestroy calling recorder.release(2)");
                if (player != null) {
                    try {

                        Log.d(TAG, "RecordService::onDestroy calling recorder.release()3");
                        player.stop();
                        player.release();
                        player = null;
                        Log.i(TAG, "RecordService::onDestroy calling recorder.release()2");
                    } catch (Exception e) {
                        Log.e(TAG, "Player Release Exception:",e);
                    }

                }
                showPausedNotification();

                break;
            case 2:
                // Restarts the ticker and capture; if there is no capture thread, a new one is
                // started on the same temp path.
                RecordManager.getInstance().resumeRecording();
                recording = true;
                stopped = false;
                handler.postDelayed(ticker, 0L);
                RecordingFragment.onRecordStarted();
                showRecordingNotification();

                if (audioIn != null) {
                    audioIn.resumeRecording();
                } else {
                    audioIn = new AudioIn(tempPath);
                    audioIn.start();
                }

                break;
            case 3:
                // Defaults to true when the extra is absent.
                boolean savefile = cmdintent.getBooleanExtra(SAVE_AUDIO_KEY, true);
                stopRecordingService(savefile);
                break;
            default:
                break;
        }

    }

    /**
     * Order matters: the list is turned into JSON before it is cleared, and capture is stopped and
     * joined so the file is complete before RecordManager measures and saves it. Only then are the
     * wake lock and foreground state released and the service stopped.
     */
    private void stopRecordingService(Boolean savefile) {

        // "[]" is sent when the recording is not saved; when it is, Gson turns a null list into
        // "null".
        final String jsonNull = "[]";
        String filedata = jsonNull;
        Gson gson;
        if (savefile) {
            gson = new Gson();
            filedata = gson.toJson(RecordManager.getInstance().getRecordings());
        }
        RecordManager.getInstance().setRecordings(null);
        RecordingFragment.onStopPerformed();
        try {
            if (audioIn != null) {
                audioIn.stopRecording();
            }
        } catch (Exception e) {
            Log.e(TAG, "Record Service onDestroy error", e);
        }


        handler.removeCallbacks(ticker);
        // Clearing pausedDuration lets the next start count from zero; startTime is reset by that
        // start.
        pausedDuration = 0;
        recording = false;
        paused = false;
        stopped = true;



        Log.d(TAG, "RecordService::onDestroy calling recorder.release(2)");
        if (player != null) {
            try {

                Log.d(TAG, "RecordService::onDestroy calling recorder.release()3");
                player.stop();
                player.release();
                player = null;
                Log.d(TAG, "RecordService::onDestroy calling recorder.release()2");
            } catch (Exception e) {
                Log.e(TAG, "Player Release Exception:",e);
            }

        }
        MainAppData.getInstance().setMicActive(false);
        MainAppData.getInstance().setRecordingPaused(false);

        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(REC_NOTIFY);

        try {
            // Waits for the capture thread to finish writing; a null audioIn throws here, and the
            // Throwable catch logs it.
            audioIn.join();
            audioIn = null;
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
        RecordManager.getInstance().stopRecording(savefile, filedata);
        releaseWakeLock();

        // Passing true also removes the foreground notification.
        stopForeground(true);
        // Clearing the weak reference makes isServiceRunning false, so the next command goes
        // through ensureForeground again.
        if (instanceRef!=null) {
            instanceRef.clear();
        }
        stopSelf();
        // Reset so that ensureForeground is not skipped for the next recording.
        foregroundStarted = false;

    }



    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            handleCommand(intent);

        } else {
            // No command to run without an intent
            return START_STICKY;
        }


        return START_STICKY;

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.i(TAG, "RecordService got MediaRecorder onInfo callback with what: " + what + " extra: " + extra);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, "RecordService got MediaRecorder onError callback with what: " + what + " extra: " + extra);
        // Releases the recorder that reported the error.
        mr.release();
    }

    private void startForegroundNotification() {
        if (LogConfig.verboseEnabled) {
            Log.d(TAG, "startForeground");
        }
        startForeground(REC_NOTIFY, NotificationHelper.create(this).buildRecordNotification());
    }

    /**
     * Runs once per foreground period. The original extras are copied into a new intent for
     * startForegroundService, which delivers the command through onStartCommand. startForeground
     * follows immediately, because the platform requires it shortly after startForegroundService.
     */
    public void ensureForeground(Intent intent) {
        if (foregroundStarted) {
            return;
        }

        foregroundStarted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent silenceIntent = new Intent(this, RecordService.class);
            silenceIntent.putExtras(intent);
            ContextCompat.startForegroundService(this, silenceIntent);
            // Always call startForeground() shortly after startForegroundService().
            startForegroundNotification();
        }
    }


    /**
     * Cancels this service's notification and another id when the app's task is swiped away.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(REC_NOTIFY);
        manager.cancel(999);
        Log.d(TAG, "RecordService.onTaskRemoved()");
    }

}
