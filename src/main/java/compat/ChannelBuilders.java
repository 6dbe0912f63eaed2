/*
 * Builds the sync notification channel at low importance and notification builders tied to it;
 * both use CHANNEL_ID, so builder notifications land in that channel.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The sync notification channel (API 26+) and a builder on it.
 */
public final class ChannelBuilders {
    public static final String CHANNEL_ID = "sync_background";

    /**
     * IMPORTANCE_LOW lets the notification show without making a sound.
     */
    public static NotificationChannel channel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
