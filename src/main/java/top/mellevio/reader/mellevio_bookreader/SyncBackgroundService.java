/*
 * Runs a sync session in the foreground with an ongoing notification and a partial wake lock so
 * the work can continue while the app is in the background. It coordinates with the activity
 * through static fields: pendingId names the session the Dart side expects, pendingResult is the
 * call answered once startup succeeds or fails, and backgroundChannel carries the "expired" report
 * when the service ends or times out while its session is still pending. A start intent whose id
 * does not match pendingId is stopped straight away.
 */
package top.mellevio.reader.mellevio_bookreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import compat.ChannelBuilders;
import compat.ForegroundCompat;

import core.NotificationApi;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class SyncBackgroundService extends Service {
  /**
   * Shared with MainActivity, which clears all three when the Flutter engine is cleaned up.
   */
  public static String pendingId;
  public static MethodChannel.Result pendingResult;
  public static MethodChannel backgroundChannel;
  public PowerManager.WakeLock wakeLock;
  /**
   * The session this instance is running, compared with pendingId when the service ends.
   */
  public String activeId;

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onDestroy() {
    String id = this.activeId;
    // Only a still-pending session is reported; clearing pendingId makes the report happen once,
    // so after onTimeout the later onDestroy sends nothing.
    if (id != null && Intrinsics.areEqual(pendingId, id)) {
      pendingId = null;
      MethodChannel channel = backgroundChannel;
      if (channel != null) {
        channel.invokeMethod("expired", id);
      }
    }

    PowerManager.WakeLock lock = this.wakeLock;
    // The isHeld check skips release when the lock has already timed out.
    if (lock != null && lock.isHeld()) {
      PowerManager.WakeLock heldLock = this.wakeLock;
      if (heldLock != null) {
        heldLock.release();
      }
    }

    this.wakeLock = null;
    // Removes the ongoing notification along with foreground state.
    this.stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String id = intent.getStringExtra("id");
      if (id != null) {
        if (!Intrinsics.areEqual(pendingId, id)) {
          // stopSelf with startId stops the service only if no newer start request has arrived
          // since, so a stale id does not cancel a newer session.
          this.stopSelf(startId);
          // START_NOT_STICKY: the system does not restart the service after killing it.
          return START_NOT_STICKY;
        }

        this.activeId = id;

        try {
          String label = intent.getStringExtra("label");
          if (label == null) {
            label = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
          }

          NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
          int sdk = Build.VERSION.SDK_INT;
          // Notification channels exist from API 26, so the channel is created only there.
          if (sdk >= 26) {
            NotificationApi.ensureLoaded();
            notificationManager.createNotificationChannel(ChannelBuilders.channel(label));
          }

          Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
          // Tapping the notification opens the app's launch activity; the intent is null when the
          // package has none.
          PendingIntent contentIntent = launchIntent != null
              ? PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;

          Notification notification = (sdk >= 26 ? ChannelBuilders.builder(this) : new Notification.Builder(this))
              .setSmallIcon(android.R.drawable.stat_notify_sync)
              .setContentTitle(this.getApplicationInfo().loadLabel(this.getPackageManager()))
              .setContentText(label)
              .setContentIntent(contentIntent)
              .setOngoing(true)
              .setOnlyAlertOnce(true)
              .build();
          // From API 29 the foreground start goes through ForegroundCompat; older versions call
          // startForeground directly with notification id 9402.
          if (sdk >= 29) {
            ForegroundCompat.startForeground(this, notification);
          } else {
            this.startForeground(9402, notification);
          }

          // A new session on the running service releases the lock of the one it replaces.
          if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
          }
          // A partial wake lock. It is released automatically after 21600000 ms, which is 6
          // hours, if onDestroy never releases it.
          PowerManager.WakeLock lock = this.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mellevio:sync");
          lock.acquire(21600000L);
          this.wakeLock = lock;
          // Success answers the waiting call with null and clears it so it is not answered again.
          MethodChannel.Result result = pendingResult;
          if (result != null) {
            result.success(null);
          }

          pendingResult = null;
          return START_NOT_STICKY;
        } catch (Exception e) {
          // Any failure reports background_start_denied with the exception message, and clearing
          // pendingId keeps onDestroy from also sending "expired".
          MethodChannel.Result result = pendingResult;
          if (result != null) {
            result.error("background_start_denied", e.getMessage(), null);
          }

          pendingResult = null;
          pendingId = null;
          this.stopSelf();
          return START_NOT_STICKY;
        }
      }
    }

    // A null intent or one without an id starts nothing.
    return START_NOT_STICKY;
  }

  @Override
  public final void onTimeout(int startId, int fgsType) {
    String id = this.activeId;
    if (id != null && Intrinsics.areEqual(pendingId, id)) {
      pendingId = null;
      MethodChannel channel = backgroundChannel;
      if (channel != null) {
        channel.invokeMethod("expired", id);
      }
    }

    this.stopSelf();
  }
}
