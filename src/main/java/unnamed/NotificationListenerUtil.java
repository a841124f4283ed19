/*
 * Static notification listener hooks whose bodies take no action; the listener, id and
 * notification arguments are ignored.
 */
package unnamed;

import android.app.Notification;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

public abstract class NotificationListenerUtil
{
    public static void onNotificationPosted(PlayerNotificationManager.NotificationListener notificationListener, int notificationId, Notification notification, boolean isOngoing)
    {
    }

    public static void onNotificationCancelled(PlayerNotificationManager.NotificationListener notificationListener, int notificationId, boolean isCancelled)
    {
    }
}
