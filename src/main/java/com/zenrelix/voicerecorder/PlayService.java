/*
 * Plays one recording in a foreground service driven by command intents. runService packs a
 * command, a file path and a position into an intent, and onStart dispatches START, PAUSE, RESUME,
 * STOP or SEEK_TO. The player lives in a static field, so the static isPlaying and isPaused checks
 * work without a service reference, and it reports prepared, completion, info and error events
 * back to this class as its listener. While playing, a handler loop pushes the position to
 * PlayFragment every 50 ms and a partial wake lock keeps the CPU running; pause, stop, completion
 * and a failed start each stop both. The ongoing notification switches between play and pause
 * versions under one id, and its actions send commands back to this service.
 */
package com.zenrelix.voicerecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class PlayService extends Service implements IPlayListener {
    private static final String TAG = "PlayService";
    public static final int PLAY_NOTIFICATION_ID = 999;
    public static final String COMMAND_KEY = "COMMAND_KEY";
    public static final String FILE_PATH = "FILE_PATH";
    public static final String PROGRESS = "PROGRESS";
    /**
     * Command codes carried under COMMAND_KEY. Any other value, including the -1 default for a
     * missing extra, matches no case in onStart and only marks the service as running.
     */
    public static final int START = 0;
    public static final int PAUSE = 1;
    public static final int RESUME = 2;
    public static final int STOP = 3;
    public static final int SEEK_TO = 4;
    /**
     * Static so that isPlaying, isPaused and a new START can reach the player whichever service
     * instance created it; it is null whenever nothing is loaded.
     */
    private static AudioPlayerControl audioPlayer;
    /**
     * Set in onCreate. The static notification builders dereference it, so they must run only
     * after the service has been created.
     */
    private static PlayService instance;

    private String filePath;
    private Handler progressHandler = new Handler();
    /**
     * Reposts itself every 50 ms until removeCallbacks breaks the chain; callers remove it before
     * posting so that only one loop runs at a time.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioPlayer != null) {
                PlayFragment.updateSeekBar(audioPlayer.getCurrentPosition());
            }

            progressHandler.postDelayed(progressRunnable, 50);
        }
    };

    // Object for intrinsic lock.
    private static final Object LOCK = PlayService.class;
    // Wake lock held during playback
    private PowerManager.WakeLock sWakeLock;
    /**
     * Tag passed to PowerManager when the wake lock is created.
     */
    private static final String WAKELOCK_KEY = "PLAY_SERVICE_REGISTER_ID_WAKE_LOCK";


    /**
     * Going foreground at once with the playing notification keeps the system from killing the
     * service during playback. It uses the same id as the later play and pause updates, so they
     * replace it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(instance.getApplicationContext());

        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(instance.getApplicationContext().getText(R.string.voicex_status));
        mBuilder.setContentText(instance.getApplicationContext().getText(R.string.rep_playing_status));
        mBuilder.setSmallIcon(R.drawable.notif_play_btn_small);
        mBuilder.setOngoing(true);

        Intent pauseIntent = new Intent(instance.getApplicationContext(), PlayService.class);
        pauseIntent.putExtra(COMMAND_KEY, PAUSE);
        // Request codes 1 and 2 differ because Android matches PendingIntents by intent and
        // request code but not by extras. With flags 0, both service intents would otherwise share
        // one PendingIntent and one command.
        PendingIntent pausePendingIntent =
                PendingIntent.getService(instance.getApplicationContext(), 1, pauseIntent, 0);
        Intent stopIntent = new Intent(instance.getApplicationContext(), PlayService.class);
        stopIntent.putExtra(COMMAND_KEY, STOP);
        PendingIntent stopPendingIntent =
                PendingIntent.getService(instance.getApplicationContext(), 2, stopIntent, 0);

        mBuilder.addAction(R.drawable.notif_pause_btn, instance.getApplicationContext().getText(R.string.pause_low), pausePendingIntent);
        mBuilder.addAction(R.drawable.notif_stop_btn, instance.getApplicationContext().getText(R.string.done_low), stopPendingIntent);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(instance.getApplicationContext(), VoiceRecorder.class);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(instance.getApplicationContext(), 0, notifyIntent, 0);
        mBuilder.setContentIntent(notifyPendingIntent);

        // Builds the notification and issues it.
        Notification notification = mBuilder.build();

        startForeground(PLAY_NOTIFICATION_ID, notification);


    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Uses the older onStart callback. A null intent, which can arrive when the system restarts
     * the service, is ignored.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null) {
            return;
        }
        MainAppData.getInstance().setPlayServiceRunning(true);
        int command = intent.getIntExtra(COMMAND_KEY, -1);
        switch (command) {
            case START:
                // Releasing first means a new START discards any player still loaded from an
                // earlier file, so two never exist at once.
                releasePlayer();
                filePath = intent.getStringExtra(FILE_PATH);
                try {
                    // Playback does not begin here. The player calls onPrepared on this listener
                    // when it is ready, and that starts it.
                    audioPlayer = new AudioPlayerControl(filePath, this);
                } catch (IOException e) {
                    // A player that cannot be created is logged with the file length for
                    // diagnosis. Everything is then torn down the same way as STOP.
                    File f = new File(filePath);

                    Crashlytics.log("can not activate audioplayer with filePath " + filePath + " length " + f.length());
                    // Log to Crashlytics, do not crash
                    Throwable t = new RuntimeException("AudioPlayerNotCreatedException");
                    Crashlytics.logException(t);

                    PlayFragment.stopFromNotification();
                    MainAppData.getInstance().setPlayServiceRunning(false);

                    NotificationManager mNotifyMgr =
                            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(PLAY_NOTIFICATION_ID);
                    releasePlayer();
                    releaseWakeLock();

                    stopForeground(true);
                    stopSelf();

                    return;
                }
                break;
            case PAUSE:
                // With no player, for example a notification action that arrives after playback
                // ended, the leftover notification is just removed.
                if (audioPlayer != null) {
                    PlayFragment.pauseFromNotification();
                    sendPauseNotification();
                    audioPlayer.pause();
                    progressHandler.removeCallbacks(progressRunnable);
                    releaseWakeLock();
                } else {
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(PLAY_NOTIFICATION_ID);
                }
                break;
            case RESUME:
                if (audioPlayer != null) {
                    PlayFragment.resumeFromNotification();
                    sendPlayNotification();
                    audioPlayer.start();
                    acquireWakeLock(getApplicationContext());
                    // Removing before posting prevents a second progress loop if RESUME arrives
                    // while one is already running.
                    progressHandler.removeCallbacks(progressRunnable);
                    progressHandler.post(progressRunnable);
                } else {
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(PLAY_NOTIFICATION_ID);
                }
                break;
            // Order matters: the fragment is told first, then the notification, player and wake
            // lock are dropped, and only then does the service leave the foreground and stop.
            case STOP:
                PlayFragment.stopFromNotification();
                MainAppData.getInstance().setPlayServiceRunning(false);

                NotificationManager mNotifyMgr =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(PLAY_NOTIFICATION_ID);

                releasePlayer();
                releaseWakeLock();

                stopForeground(true);
                stopSelf();
                break;
            case SEEK_TO:
                if (audioPlayer != null) {
                    // Position in milliseconds from the seek bar, or -1 if the extra is missing.
                    int newPosition = intent.getIntExtra(PROGRESS, -1);
                    audioPlayer.seekTo(newPosition);
                } else {
                    NotificationManager nm =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(PLAY_NOTIFICATION_ID);
                }
        }
    }

    /**
     * Clears notifications when the task is removed; playback itself is not stopped here.
     */
    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(666);
        mNotificationManager.cancel(PLAY_NOTIFICATION_ID);
        Log.d(TAG, "PlayService.onTaskRemoved()");
    }

    /**
     * Stops the progress loop before destroying the player so the loop never reads a destroyed
     * one. It does nothing when no player is loaded, so repeated calls are harmless.
     */
    private void releasePlayer() {
        Log.d(TAG, "releasing player");
        if (audioPlayer != null) {
            progressHandler.removeCallbacks(progressRunnable);
            audioPlayer.destroy();
            audioPlayer = null;
        }
    }

    /**
     * Every command, START included, goes through startService. That creates the service on first
     * use and otherwise delivers the intent to onStart. Path and progress are sent even when the
     * command ignores them, with -1 meaning no position.
     */
    public static void runService(Context context, int command, String filePath, int progress) {
        Intent intent = new Intent(context, PlayService.class);
        intent.putExtra(COMMAND_KEY, command);
        intent.putExtra(FILE_PATH, filePath);
        intent.putExtra(PROGRESS, progress);
        context.startService(intent);
    }

    /**
     * Runs once the player is ready. It takes the wake lock before starting, begins the progress
     * loop, lets the fragment clear its first-time flag, and then shows the playing notification.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        acquireWakeLock(getApplicationContext());
        mp.start();
        progressHandler.post(progressRunnable);
        PlayFragment.onPrepared();
        sendPlayNotification();
    }

    /**
     * Rebuilds the playing notification with Pause and Done actions and reposts it under the same
     * id, replacing the paused one. It also records that state in MainAppData.
     */
    public static void sendPlayNotification() {
        MainAppData.getInstance().setPlayNotification(true);
        MainAppData.getInstance().setPausePlayNotification(false);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(instance.getApplicationContext());

        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(instance.getApplicationContext().getText(R.string.voicex_status));
        mBuilder.setContentText(instance.getApplicationContext().getText(R.string.rep_playing_status));
        mBuilder.setSmallIcon(R.drawable.notif_play_btn_small);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(instance.getApplicationContext().getResources(),
                R.drawable.notif_play_btn));
        mBuilder.setOngoing(true);

        Intent pauseIntent = new Intent(instance.getApplicationContext(), PlayService.class);
        pauseIntent.putExtra(COMMAND_KEY, PAUSE);
        PendingIntent pausePendingIntent =
                PendingIntent.getService(instance.getApplicationContext(), 1, pauseIntent, 0);
        Intent stopIntent = new Intent(instance.getApplicationContext(), PlayService.class);
        stopIntent.putExtra(COMMAND_KEY, STOP);
        PendingIntent stopPendingIntent =
                PendingIntent.getService(instance.getApplicationContext(), 2, stopIntent, 0);

        mBuilder.addAction(R.drawable.notif_pause_btn, instance.getApplicationContext().getText(R.string.pause_low), pausePendingIntent);
        mBuilder.addAction(R.drawable.notif_stop_btn, instance.getApplicationContext().getText(R.string.done_low), stopPendingIntent);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(instance.getApplicationContext(), VoiceRecorder.class);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(instance.getApplicationContext(), 0, notifyIntent, 0);
        mBuilder.setContentIntent(notifyPendingIntent);
        Notification notification = mBuilder.build();

        NotificationManager mNotifyMgr =
                (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(PLAY_NOTIFICATION_ID, notification);
    }

    /**
     * Mirrors sendPlayNotification with Resume and Done actions. Request codes 3 and 4 keep its
     * PendingIntents apart from the 1 and 2 used for Pause and Done.
     */
    public static void sendPauseNotification() {
        MainAppData.getInstance().setPlayNotification(false);
        MainAppData.getInstance().setPausePlayNotification(true);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(instance.getApplicationContext());

        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(instance.getApplicationContext().getText(R.string.voicex_status));
        mBuilder.setContentText(instance.getApplicationContext().getText(R.string.rep_paused_status));
        mBuilder.setSmallIcon(R.drawable.notif_pause_btn_small);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(instance.getApplicationContext().getResources(),
                R.drawable.notif_pause_btn));
        mBuilder.setOngoing(true);


        Intent playIntent = new Intent(instance.getApplicationContext(), PlayService.class);
        playIntent.putExtra(COMMAND_KEY, RESUME);
        PendingIntent playPendingIntent =
                PendingIntent.getService(instance.getApplicationContext(), 3, playIntent, 0);
        Intent stopIntent = new Intent(instance.getApplicationContext(), PlayService.class);
        stopIntent.putExtra(COMMAND_KEY, STOP);
        PendingIntent stopPendingIntent =
                PendingIntent.getService(instance.getApplicationContext(), 4, stopIntent, 0);

        mBuilder.addAction(R.drawable.notif_play_btn, instance.getApplicationContext().getText(R.string.resume_low), playPendingIntent);
        mBuilder.addAction(R.drawable.notif_stop_btn, instance.getApplicationContext().getText(R.string.done_low), stopPendingIntent);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(instance.getApplicationContext(), VoiceRecorder.class);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(instance.getApplicationContext(), 0, notifyIntent, 0);
        mBuilder.setContentIntent(notifyPendingIntent);
        Notification notification = mBuilder.build();

        NotificationManager mNotifyMgr =
                (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(PLAY_NOTIFICATION_ID, notification);
    }

    /**
     * Both return false, which marks the event as not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Resets the shared flags so that other code sees no running service and no notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainAppData.getInstance().setPlayServiceRunning(false);
        MainAppData.getInstance().setPlayNotification(false);
        MainAppData.getInstance().setPausePlayNotification(false);
    }

    /**
     * Ends the service after playback reaches its end. The progress loop is stopped before
     * anything else, and PlayFragment.onCompletion runs last, after stopSelf has been requested.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        progressHandler.removeCallbacks(progressRunnable);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(PLAY_NOTIFICATION_ID);

        releaseWakeLock();
        stopForeground(true);
        stopSelf();
        PlayFragment.onCompletion();
    }

    /**
     * Both checks return false when no player is loaded, so after STOP or a failed START the
     * service reports neither playing nor paused.
     */
    public static boolean isPlaying() {
        if (audioPlayer != null) {
            return audioPlayer.isPlaying();
        }
        return false;
    }

    public static boolean isPaused() {
        if (audioPlayer != null) {
            return audioPlayer.isPaused();
        }
        return false;
    }
    /**
     * Acquires the wakelock, creating it if necessary.
     */
    private void acquireWakeLock(Context c) {
        // Only the lazy creation is guarded by the class lock; the lock is created once and reused
        // for every later acquire and release.
        synchronized (LOCK) {
            if (sWakeLock == null) {
                final PowerManager pm = (PowerManager) c.getSystemService(
                        Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
        // Wake locks are reference counted by default. Acquiring only when the lock is not held
        // keeps the count at one, so the single release in releaseWakeLock frees it.
        if (!sWakeLock.isHeld()) {
            sWakeLock.acquire();
        }
    }
    /**
     * Releases the wakelock, if {@link #acquireWakeLock(android.content.Context)}
     * was previously called.
     */
    private void releaseWakeLock() {
        // Does nothing when the lock was never created or is already released.
        synchronized (LOCK) {
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
        }
    }
}
