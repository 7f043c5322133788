package app.support;

import android.app.NotificationManager;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Holds what is needed to post one notification again once its Bitmap arrives; which is
 * kept so the same notification is replaced.
 */
class NotificationIconTarget extends SimpleTarget<Bitmap>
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
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
    {
        builder.setLargeIcon(resource);
        // Posting again under the same notificationId replaces the notification already shown,
        // which now carries the large icon.
        notificationManager.notify(notificationId, builder.build());
    }
}
