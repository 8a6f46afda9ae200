/*
 * Wraps a context to build check-in reminders: the constructor registers the "checkin" channel on
 * Android O and later, getManager fetches the system notification service once and caches it, and
 * getChannelNotification returns a builder on that channel for the caller to finish and post.
 */
package com.pelnotec.psiv3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Builds the check-in reminder on the app's own notification channel.
 */
public class NotificationHelper extends ContextWrapper {
    public static final String CHANNEL_ID = "checkin";
    private NotificationManager mManager;

    public NotificationHelper(Context base) {
        super(base);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Check-in reminders",
                    NotificationManager.IMPORTANCE_HIGH);
            getManager().createNotificationChannel(channel);
        }
    }

    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public NotificationCompat.Builder getChannelNotification() {
        // Auto-cancel removes the reminder once the user taps it.
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_check)
                .setContentTitle("PSI check-in")
                .setContentText("Time to check in, or complete your PSI.")
                .setAutoCancel(true);
    }
}
