/*
 * Plays one audio file with ExoPlayer in a started and bound service, and keeps the player, the
 * notification with id 999, PlayerActivity and the MainAppData flags in step. Callers pass an
 * intent with a command code and extras through startWithSpeed or startWithProgress. Below API 26
 * that intent starts the service directly; from API 26 dispatchCommand binds, then either runs
 * handleCommand or, on first use, startInForeground, which sends the intent back through
 * startForegroundService to onStartCommand. Command 0 builds and prepares a player, and its first
 * STATE_READY calls startPlayback, which takes a wake lock and starts a 50 ms progress loop. The
 * player, instance and serviceRef are static so the static query and notification methods can
 * reach them, and command 3 or a failed prepare tears everything down.
 */
package com.zenrelix.voicerecorder.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.ui.PlayerActivity;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.NotificationHelper;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Registers itself as listener on each player it builds in command 0, so state changes arrive in
 * onPlaybackStateChanged.
 */
public class PlayService extends Service implements Player.Listener {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, which is ignored without
        // marking the service active.
        if (intent == null) {
            return START_STICKY;
        }

        // Set before every command, so the exit command first sets it true and then sets it false
        // inside handleCommand.
        MainAppData.getInstance().setPlayServiceActive(true);

        handleCommand(intent);

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the task away removes the notifications with ids 666 and 999, but the player
        // keeps its state.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(666);
        manager.cancel(999);
        Log.d("PlayService", "PlayService.onTaskRemoved()");
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.d("PlayService", "playbackState: " + playbackState);
        if (playbackState == Player.STATE_READY) {
            // STATE_READY can be reported again after seeks or buffering, so the flag limits
            // startPlayback to once per prepared file; command 0 resets it.
            if (!playbackStarted) {
                playbackStarted = true;
                startPlayback();
            }
        } else if (playbackState == Player.STATE_ENDED) {
            onPlaybackEnded();
        }
    }

    /**
     * Strong static reference used by the notification helpers; isServiceReady also needs
     * serviceRef to still hold a service.
     */
    private static PlayService instance;
    private static WeakReference serviceRef;

    private String filePath;
    private Runnable progressUpdater;
    private PowerManager.WakeLock wakeLock;
    /**
     * The class object itself, guarding the lazy creation of wakeLock.
     */
    private static final Object lock = PlayService.class;
    private boolean playbackStarted = false;

    private final PlayBinder binder = new PlayBinder();

    /**
     * True when playback ended while no PlayerActivity existed, so the UI can be refreshed later;
     * cleared once the end is handled with an activity present.
     */
    public static boolean pendingUiUpdate;
    private boolean foregroundStarted = false;
    private Handler handler;
    /**
     * Static so isPaused and isPlaying can answer without a service instance; null whenever no
     * file is prepared.
     */
    private static ExoPlayer player;

    public PlayService() {
        // Sends the position in milliseconds, cast to int, to PlayerActivity, then reposts itself
        // every 50 ms until releasePlayer removes it.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if(player != null) {
                    PlayerActivity.updateProgress((int) player.getCurrentPosition());
                }
                handler.postDelayed(progressUpdater, 50);
            }
        };

        // The no-argument Handler uses the looper of the thread that constructs the service, so
        // the progress loop runs there.
        handler = new Handler();
    }

    /**
     * Creates the lock once; because it is not reference counted, each startPlayback can acquire
     * it again and a single release still frees it.
     */
    private void acquireWakeLock(Context context) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "PLAY_SERVICE_REGISTER_ID_WAKE_LOCK");
                wakeLock.setReferenceCounted(false);
            }
        }
        wakeLock.acquire();
    }

    /**
     * BIND_AUTO_CREATE creates the service without starting it, and the connection unbinds right
     * after one command, so the binding lasts only for that call. Errors are logged and dropped.
     */
    public static void dispatchCommand(Context context, Intent intent) {
        try {
            final Context appContext = context.getApplicationContext();
            Intent service = new Intent(context, PlayService.class);
            // Read before binding, so the first call in a fresh process sees false and goes
            // through startInForeground.
            final boolean serviceReady = isServiceReady();
            ServiceConnection serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder instanceof PlayBinder) {
                        PlayService playService = ((PlayBinder) binder).getService();
                        if (playService != null) {
                            if (serviceReady) {
                                playService.handleCommand(intent);
                            } else {
                                playService.startInForeground(intent);
                            }
                        }
                    }
                    appContext.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };

            appContext.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            Log.e("PlayService", "", e);
        }
    }

    /**
     * Both isPaused and isPlaying return false without a player; otherwise they are opposites
     * based on playWhenReady, so buffering counts as playing.
     */
    public static boolean isPaused() {
        boolean value = false;

        if (player != null) {
            value = !player.getPlayWhenReady();
        }

        return value;
    }

    public static boolean isPlaying() {
        boolean value = false;

        if (player != null) {
            value = player.getPlayWhenReady();
        }

        return value;
    }


    private boolean isAvailable() {
        return true;
    }


    /**
     * True only while instance is set and serviceRef still holds a service; exit clears
     * serviceRef, so this returns false until onCreate runs again. Any exception also gives false.
     */
    public static boolean isServiceReady() {
        boolean ready = false;
        try {
            if (instance != null) {
                PlayService playService = (PlayService) serviceRef.get();
                if (playService != null && playService.isAvailable()) {
                    ready = true;
                }
            }
        } catch (Throwable t) {

        }
        return ready;
    }


    /**
     * The UI and notification switch to the paused state even when nothing is playing.
     * playWhenReady changes only if the player is set to play. With no player, notification
     * 999 is cancelled instead.
     */
    private void pauseIfPlaying() {
        if (player != null) {
            PlayerActivity.showPauseIcon();
            showPausedNotification();

            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(999);
        }
    }

    /**
     * With an activity open, rewinds to 0 and pauses so a later resume starts from the beginning.
     * Without one it only sets pendingUiUpdate and leaves the player at the end.
     */
    private void onPlaybackEnded() {
        if (PlayerActivity.getInstance() != null) {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.seekTo(0);
            }
            if (player != null) {
                PlayerActivity.showPauseIcon();
                showPausedNotification();
            } else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(999);
            }
            PlayerActivity.getInstance().refreshPlayIconDelayed();
            pendingUiUpdate = false;
        } else {
            pendingUiUpdate = true;
        }
    }

    /**
     * Stops the progress loop before releasing, then nulls the static player so the query methods
     * report not playing.
     */
    private void releasePlayer() {
        Log.d("PlayService", "releasing player");
        if (player != null) {
            handler.removeCallbacks(progressUpdater);
            player.release();
            player = null;
        }
    }

    /**
     * Releases only a lock that exists and is held.
     */
    private void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * The speed extra is read only by commands 0 and 5.
     */
    public static void startWithSpeed(int command, String filePath, float speed) {
        App app = App.getInstance();
        Intent service = new Intent(app, PlayService.class);
        service.putExtra("COMMAND_KEY", command);
        service.putExtra("FILE_PATH", filePath);
        service.putExtra("SPEED_FACTOR", speed);
        startCommand(app, service);
    }

    /**
     * The progress extra is read only by command 4, where -100 means the end of the track.
     */
    public static void startWithProgress(int command, String filePath, int progress) {
        App app = App.getInstance();
        Intent service = new Intent(app, PlayService.class);
        service.putExtra("COMMAND_KEY", command);
        service.putExtra("FILE_PATH", filePath);
        service.putExtra("PROGRESS", progress);
        startCommand(app, service);
    }

    /**
     * From API 26 the command goes through binding and startInForeground instead of startService,
     * because background service starts are restricted there.
     */
    private static void startCommand(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            PlayService.dispatchCommand(context, intent);
        }
    }


    /**
     * Reads the static instance, so it may only be called after onCreate. playing and
     * playbackPaused are set opposite to showPlayingNotification. Id 999 matches the foreground
     * notification, so that notification is replaced.
     */
    public static void showPausedNotification() {
        MainAppData.getInstance().setPlaying(false);

        MainAppData.getInstance().setPlaybackPaused(true);

        Notification notification = NotificationHelper.create(instance.getApplicationContext()).buildPlayPausedNotification();
        NotificationManager mNotifyMgr = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(999, notification);
    }

    /**
     * Mirror of showPausedNotification: flags set to playing, same id 999, and it also needs
     * instance set by onCreate.
     */
    public static void showPlayingNotification() {
        MainAppData.getInstance().setPlaying(true);

        MainAppData.getInstance().setPlaybackPaused(false);

        Notification notification = NotificationHelper.create(instance.getApplicationContext()).buildPlayNotification();
        NotificationManager mNotifyMgr = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(999, notification);
    }

    /**
     * The foreground notification starts in the paused style under id 999, which the show
     * notification methods later replace.
     */
    private void startForegroundNotification() {
        if (LogConfig.verboseEnabled) {
            Log.d("PlayService", "startForeground");
        }
        Notification notification = NotificationHelper.create(this).buildPlayPausedNotification();
        startForeground(999, notification);
    }

    /**
     * Dispatches on COMMAND_KEY: 0 prepare, 1 pause, 2 resume, 3 exit, 4 seek, 5 speed. A missing
     * key gives -1 and, like any unknown code, does nothing. Commands 2, 4 and 5 act only when a
     * player exists.
     */
    public void handleCommand(Intent intent) {
        int commandKey = intent.getIntExtra("COMMAND_KEY", -1);
        switch (commandKey) {
            case 5: // set speed
                if (player != null) {
                    // Defaults to 1.0 when the extra is missing; 1.5, for example, plays half
                    // again as fast. This PlaybackParameters constructor leaves pitch at its
                    // default.
                    float speedFactor = intent.getFloatExtra("SPEED_FACTOR", 1.0f);
                    PlaybackParameters params = new PlaybackParameters(speedFactor);
                    player.setPlaybackParameters(params);
                }
                break;

            case 1: // pause
                pauseIfPlaying();
                break;

            case 2: // resume
                if (player != null) {
                    PlayerActivity.showPausedIcon();
                    showPlayingNotification();
                    if (player != null && !player.getPlayWhenReady()) {
                        player.setPlayWhenReady(true);
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(999);
                }
                break;

            case 4: // seek
                if (player != null) {
                    int progress = intent.getIntExtra("PROGRESS", -1);
                    // -100 seeks to the value from getDuration; any other value is used as a
                    // position in milliseconds.
                    if (progress == -100) {
                        player.seekTo(player.getDuration());
                    } else {
                        player.seekTo(progress);
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(999);
                }
                break;

            case 3: // exit
                // Teardown order: UI and flags, notification, player, wake lock, foreground state,
                // then stopSelf. Clearing serviceRef and foregroundStarted makes the next
                // dispatchCommand take the startInForeground path again.
                PlayerActivity.finishCurrent();
                MainAppData.getInstance().setPlayServiceActive(false);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(999);
                releasePlayer();

                releaseWakeLock();
                stopForeground(true);

                stopSelf();
                foregroundStarted = false;
                serviceRef.clear();
                break;

            case 0: // prepare
                // Drops any previous player and its progress loop before the new file is loaded.
                releasePlayer();

                filePath = intent.getStringExtra("FILE_PATH");
                try {
                    // Reset so the new player's first STATE_READY starts playback.
                    playbackStarted = false;
                    player = new ExoPlayer.Builder(this).build();
                    player.addListener(this);

                    DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "VoiceX"));
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(Uri.parse("file://" + filePath)));
                    player.setMediaSource(mediaSource);

                    float speedFactor = intent.getFloatExtra("SPEED_FACTOR", 1.0f);
                    PlaybackParameters params = new PlaybackParameters(speedFactor);
                    player.setPlaybackParameters(params);

                    // Preparation is asynchronous; playback begins only when
                    // onPlaybackStateChanged sees STATE_READY.
                    player.prepare();
                } catch (Throwable t) {
                    // Logs the path and file length, which File.length reports as 0 for a missing
                    // file, then runs the same teardown as exit.
                    File file = new File(filePath);
                    Crashlytics.logMessage("can not activate audioplayer with filePath " + filePath + " length " + file.length());
                    Crashlytics.recordException(new RuntimeException("AudioPlayerNotCreatedException"));

                    PlayerActivity.finishCurrent();
                    MainAppData.getInstance().setPlayServiceActive(false);
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(999);
                    releasePlayer();
                    releaseWakeLock();
                    stopForeground(true);
                    stopSelf();
                    foregroundStarted = false;
                    serviceRef.clear();
                }
                break;
        }
    }

    public void startInForeground(Intent intent) {
        // Runs once until exit or a failed prepare resets the flag.
        if (foregroundStarted) {
            return;
        }
        foregroundStarted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent foregroundIntent = new Intent(this, PlayService.class);

            // Copies the original command extras so the foreground start delivers the same command
            // to onStartCommand and handleCommand. startForeground is then called at once, as
            // required after startForegroundService.
            foregroundIntent.putExtras(intent);
            ContextCompat.startForegroundService(this, foregroundIntent);

            startForegroundNotification();
        }
    }

    /**
     * Called only from the STATE_READY branch, so player is set. The wake lock keeps the CPU
     * running during playback and is released only on exit or a failed prepare, not on pause or
     * end.
     */
    public void startPlayback() {
        acquireWakeLock(getApplicationContext());
        player.setPlayWhenReady(true);
        handler.post(progressUpdater);
        PlayerActivity.showPlayIcon();
        showPlayingNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives the binder this instance, which dispatchCommand reads through getService.
        binder.setService(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From here isServiceReady can report true and the static notification methods can use
        // instance.
        serviceRef = new WeakReference(this);
        instance = this;

        // Below API 26 the service goes foreground as soon as it is created, so startInForeground
        // only sets its flag there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared flags so other screens see no active or paused playback.
        MainAppData.getInstance().setPlayServiceActive(false);
        MainAppData.getInstance().setPlaying(false);
        MainAppData.getInstance().setPlaybackPaused(false);
    }


}
