package app.support;

import android.app.NotificationManager;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import a0.b_2;

/**
 * Holds what is needed to post one notification again once its Bitmap arrives through b; which is
 * kept so the same notification is replaced.
 */
class NotificationIconTarget extends z.g_2
{
    final NotificationCompat.Builder builder;
    final NotificationManager notificationManager;
    final int notificationId;

    NotificationIconTarget(NotificationCompat.Builder builder, NotificationManager notificationManager, int notificationId)
    {
        this.builder = builder;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
    }

    @Override
    public void b(Object resource, b_2 glideAnimation)
    {
        Bitmap bmpResourceCropped = (Bitmap) resource;
        builder.setLargeIcon(bmpResourceCropped);
        // Posting again under the same notificationId replaces the notification already shown,
        // which now carries the large icon.
        notificationManager.notify(notificationId, builder.build());
    }
}
