/*
 * Builds the app's notifications and registers the four low-importance channels they post to on
 * API 26 and later. Each builder names its channel by a literal id: "channel_01" for recording,
 * "channel_02" for playback, "channel_03" for general messages and "channel_04" for Drive upload.
 * Those ids must match the ones the channel factories register, and on such devices
 * createAllChannels or registerDriveChannel has to run before the notifications are posted. The
 * recording and playback builders attach service PendingIntents that carry a COMMAND_KEY extra,
 * plus a tap intent that opens VoiceRecorderActivity.
 */
package com.zenrelix.voicerecorder.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.audio.PlayService;
import com.zenrelix.voicerecorder.audio.RecordService;

/**
 * Every method works through the single context it was created with, so a helper built from an
 * Activity keeps that Activity reachable for as long as the helper lives.
 */
public class NotificationHelper {

    /**
     * Used to reach the NotificationManager and the string and drawable resources, and as the
     * source of every Intent and PendingIntent built here.
     */
    private final Context context;

    /**
     * Package-private, so code in other packages goes through create.
     */
    NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Looked up on each call rather than cached.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Channel for the recording notifications. Its id "channel_01" is the one
     * buildRecordNotification and buildRecordPausedNotification pass to their builders, and
     * IMPORTANCE_LOW posts without sound.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private NotificationChannel createRecordChannel() {
        String id = "channel_01";
        String description = "This service is used for recording audio";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(id, "Record service", importance);
        mChannel.setDescription(description);
        return mChannel;
    }

    /**
     * Channel for the playback notifications, matched by "channel_02" in buildPlayNotification and
     * buildPlayPausedNotification.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private NotificationChannel createPlayChannel() {
        String id = "channel_02";
        String description = "This service is used for playing recordings";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel =
                new NotificationChannel(id, "Play service", importance);
        mChannel.setDescription(description);
        return mChannel;
    }

    /**
     * Channel "channel_03", which NotificationUtil.showNotification posts to. Unlike the others,
     * its visible name comes from a string resource and it asks for a blue notification light.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private NotificationChannel createMiscChannel() {
        String id = "channel_03";
        String description = "Used for various app notifications";
        int importance = NotificationManager.IMPORTANCE_LOW;


        NotificationChannel mChannel =
                new NotificationChannel(id, context.getString(R.string.channel_name), importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        return mChannel;
    }

    /**
     * Channel "channel_04" for buildDriveNotification; registerDriveChannel can create it on its
     * own.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private NotificationChannel createDriveChannel() {
        String id = "channel_04";
        String description = "This service is used for uploading recordings";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel =
                new NotificationChannel(id, "Google Drive service", importance);
        mChannel.setDescription(description);
        return mChannel;
    }

    /**
     * Static factory; each call returns a new helper with no state shared between instances.
     */
    public static NotificationHelper create(Context base) {
        return new NotificationHelper(base);
    }

    /**
     * Plain notification with a title, text and small icon only: it has no actions, no tap intent,
     * and is not marked ongoing.
     */
    public Notification buildDriveNotification() {
        return new NotificationCompat.Builder(context, "channel_04")
                .setContentTitle(context.getString(R.string.noti_drive_title))
                .setContentText(context.getString(R.string.noti_drive_body))
                .setSmallIcon(R.drawable.notification_ready_small)
                .build();
    }

    /**
     * Notification shown while playback runs, with pause and stop buttons and a tap target.
     */
    public Notification buildPlayNotification() {
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, "channel_02");
        noti.setAutoCancel(true);
        noti.setContentTitle(context.getText(R.string.app_name));
        noti.setContentText(context.getText(R.string.notification_play_body));

        noti.setSmallIcon(R.drawable.ic_playback_small);
        noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher));
        // Ongoing, so the user cannot swipe it away while the service keeps it posted.
        noti.setOngoing(true);

        Intent pauseIntent = new Intent(context, PlayService.class);
        // COMMAND_KEY values are consistent across these builders: 1 goes with the pause action, 2
        // with play (resume) and 3 with stop. The services read them, so both sides must stay in step.
        pauseIntent.putExtra("COMMAND_KEY", 1);

        // Request code 3, and 4 for stop, keeps the two PendingIntents apart. Both target
        // PlayService, and PendingIntent matching ignores extras, so a shared request code would
        // return one PendingIntent and both buttons would send the same command. With
        // FLAG_IMMUTABLE and no update flag, an existing match keeps its original extras.
        PendingIntent pausePendingIntent = PendingIntent.getService(context, 3, pauseIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, PlayService.class);
        stopIntent.putExtra("COMMAND_KEY", 3);

        PendingIntent stopPendingIntent = PendingIntent.getService(context, 4, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        noti.addAction(R.drawable.ic_play_pause, context.getText(R.string.action_pause),
                pausePendingIntent);
        noti.addAction(R.drawable.ic_play_stop, context.getText(R.string.action_stop),
                stopPendingIntent);

        // Open the main screen when the notification is tapped
        Intent backActivityIntent = new Intent(context, VoiceRecorderActivity.class);
        // Every builder uses request code 0 for this tap intent; the intents all target the same
        // activity with no extras, so they resolve to the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, backActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        noti.setContentIntent(pendingIntent);
        return noti.build();
    }

    /**
     * Recording counterpart of buildPlayNotification, aimed at RecordService and posted on
     * channel_01.
     */
    public Notification buildRecordNotification() {
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, "channel_01");
        noti.setAutoCancel(true);
        noti.setContentTitle(context.getText(R.string.app_name));
        noti.setContentText(context.getText(R.string.notification_play_body));

        noti.setSmallIcon(R.drawable.ic_playback_small);
        noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher));
        noti.setOngoing(true);

        Intent pauseIntent = new Intent(context, RecordService.class);
        pauseIntent.putExtra("COMMAND_KEY", 1);

        // Codes 7 and 8 must differ from 5 and 6 in buildRecordPausedNotification. Those intents
        // also target RecordService, so a reused code would hand back the earlier PendingIntent
        // with its old COMMAND_KEY.
        PendingIntent pausePendingIntent = PendingIntent.getService(context, 7, pauseIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, RecordService.class);
        stopIntent.putExtra("COMMAND_KEY", 3);

        PendingIntent stopPendingIntent = PendingIntent.getService(context, 8, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        noti.addAction(R.drawable.ic_record_pause, context.getText(R.string.action_pause),
                pausePendingIntent);
        noti.addAction(R.drawable.ic_play_stop, context.getText(R.string.action_stop),
                stopPendingIntent);

        // Open the main screen when the notification is tapped
        Intent backActivityIntent = new Intent(context, VoiceRecorderActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, backActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        noti.setContentIntent(pendingIntent);
        return noti.build();
    }

    /**
     * Paused playback variant: a play action (command 2) replaces pause, with request codes 1 and
     * 2.
     */
    public Notification buildPlayPausedNotification() {
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, "channel_02");
        noti.setAutoCancel(true);
        noti.setContentTitle(context.getText(R.string.app_name));
        noti.setContentText(context.getText(R.string.notificaiton_play_paused_body));

        noti.setSmallIcon(R.drawable.ic_pause_small);
        noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_small));
        noti.setOngoing(true);

        Intent playIntent = new Intent(context, PlayService.class);
        playIntent.putExtra("COMMAND_KEY", 2);

        // Codes 1 and 2 here versus 3 and 4 in buildPlayNotification: all four target PlayService,
        // so each button needs its own code to keep its own COMMAND_KEY.
        PendingIntent playPendingIntent = PendingIntent.getService(context, 1, playIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, PlayService.class);
        stopIntent.putExtra("COMMAND_KEY", 3);

        PendingIntent stopPendingIntent = PendingIntent.getService(context, 2, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        noti.addAction(R.drawable.ic_play, context.getText(R.string.action_play),
                playPendingIntent);
        noti.addAction(R.drawable.ic_play_stop, context.getText(R.string.action_stop),
                stopPendingIntent);

        // Open the main screen when the notification is tapped
        Intent backActivityIntent = new Intent(context, VoiceRecorderActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, backActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        noti.setContentIntent(pendingIntent);

        return noti.build();
    }

    /**
     * Paused recording variant: the resume action sends command 2 to RecordService, with request
     * codes 5 and 6.
     */
    public Notification buildRecordPausedNotification() {
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, "channel_01");
        noti.setAutoCancel(true);
        noti.setContentTitle(context.getText(R.string.app_name));
        noti.setContentText(context.getText(R.string.notification_rec_paused_body));

        noti.setSmallIcon(R.drawable.ic_pause_small_rec);
        noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_small_rec));
        noti.setOngoing(true);

        Intent playIntent = new Intent(context, RecordService.class);
        playIntent.putExtra("COMMAND_KEY", 2);

        PendingIntent recPendingIntent = PendingIntent.getService(context, 5, playIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, RecordService.class);
        stopIntent.putExtra("COMMAND_KEY", 3);

        PendingIntent stopPendingIntent = PendingIntent.getService(context, 6, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        noti.addAction(R.drawable.ic_play, context.getText(R.string.action_play),
                recPendingIntent);
        noti.addAction(R.drawable.ic_play_stop, context.getText(R.string.action_stop),
                stopPendingIntent);

        // Open the main screen when the notification is tapped
        Intent backActivityIntent = new Intent(context, VoiceRecorderActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, backActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        noti.setContentIntent(pendingIntent);
        return noti.build();
    }

    /**
     * Registers only "channel_04" and does nothing below API 26. Any exception is logged and
     * recorded, not rethrown.
     */
    public void registerDriveChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = getNotificationManager();
                notificationManager.createNotificationChannel(createDriveChannel());
            } catch (Exception e) {
                Log.e("NotificationHelper", "setupChannels", e);
                Crashlytics.recordException(e);
            }

        }
    }

    /**
     * Registers all four channels in one pass. They are created in sequence inside a single try,
     * so an exception from one skips the ones after it; the failure is logged and recorded instead
     * of propagating.
     */
    public void createAllChannels() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = getNotificationManager();
                notificationManager.createNotificationChannel(createRecordChannel());
                notificationManager.createNotificationChannel(createPlayChannel());
                notificationManager.createNotificationChannel(createMiscChannel());
                notificationManager.createNotificationChannel(createDriveChannel());
            } catch (Exception e) {
                Log.e("NotificationHelper", "setupChannels", e);
                Crashlytics.recordException(e);
            }

        }
    }


}
