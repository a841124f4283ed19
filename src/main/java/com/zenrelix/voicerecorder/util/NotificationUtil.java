/*
 * Posts a general-purpose text notification on channel "channel_03" through the application
 * context. It uses expandable big text and a tap intent that opens VoiceRecorderActivity, then
 * hides the framework's right-hand icon view in whichever layouts the built notification carries.
 */
package com.zenrelix.voicerecorder.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;

public class NotificationUtil {

    /**
     * notificationInt is the notification id, so posting again with the same id replaces the
     * earlier notification. Any failure is printed and swallowed, and the caller gets no signal.
     */
    public static void showNotification(int notificationInt, String notificationText) {
        try {
            Context mContext = App.getInstance();
            Intent notificationIntent = new Intent(mContext, VoiceRecorderActivity.class);
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
            // with this intent's.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification builder = new NotificationCompat.Builder(mContext, "channel_03")
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setContentText(notificationText)
                    .setSmallIcon(2131231360)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), 2131231360))
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationText))
                    .setAutoCancel(true).build();
            // Looks up the platform's "right_icon" view id; getIdentifier returns 0 when no such
            // id exists, and that skips the hiding below.
            int id2 = mContext.getResources().getIdentifier("right_icon", "id",
                    android.R.class.getPackage().getName());
            if (id2 != 0) {
                // Each RemoteViews field may be null depending on the builder and API level, so
                // each one is checked separately.
                if (builder.contentView != null) {
                    builder.contentView.setViewVisibility(id2, View.INVISIBLE);
                }
                if (builder.headsUpContentView != null) {
                    builder.headsUpContentView.setViewVisibility(id2, View.INVISIBLE);
                }
                if (builder.bigContentView != null) {
                    builder.bigContentView.setViewVisibility(id2, View.INVISIBLE);
                }
            }
            mNotificationManager.notify(notificationInt, builder);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
