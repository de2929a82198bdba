package ir.garbevia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * A quiet foreground service kept running while a class is live, so the call
 * is not cut off when the app goes to the background.
 * <p>
 * The microphone foreground-service type is declared only once
 * {@code RECORD_AUDIO} has been granted; until then the service runs as media
 * playback. Calling {@link #start} again after the permission changes restarts
 * the service with the new type.
 * <p>
 * The notification is made as unobtrusive as the platform allows and opens the
 * app on tap, nothing more.
 */
public class LiveService extends Service {
  private static final String CHANNEL = "garbevia_live";
  private static final int ID = 4242;

  /**
   * Reflect the service in this process only. They are reset in onDestroy and start false again in
   * a new process.
   */
  private static boolean running = false;
  private static boolean withMic = false;

  /** RECORD_AUDIO is granted (the gate for a microphone-typed foreground service). */
  static boolean micGranted(Context c) {
    return ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static void start(Context c) {
    // Also restart when the microphone permission has changed since the
    // service started.
    boolean mic = micGranted(c);
    // Returns early only when already running with the same mic state. Otherwise
    // startForegroundService delivers onStartCommand to the running instance, which calls
    // startForeground again with the new type.
    if (running && mic == withMic) return;
    try {
      // A service started this way must call startForeground soon. onStartCommand always does so
      // or stops itself.
      ContextCompat.startForegroundService(c, new Intent(c, LiveService.class));
    } catch (RuntimeException ignored) {
      // Starting a foreground service from the background can be refused.
    }
  }

  public static void stop(Context c) {
    if (!running) return;
    c.stopService(new Intent(c, LiveService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    boolean mic = micGranted(this);

    // Stays 0 below Android 10, where ServiceCompat ignores the type.
    int type = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The microphone type is only asked for once RECORD_AUDIO is granted,
      // and only on API 30+; otherwise media playback alone.
      if (mic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
      } else {
        type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
      }
    }
    try {
      ServiceCompat.startForeground(this, ID, notification(), type);
      running = true;
      // Records the type actually granted, which start compares against.
      withMic = mic;
    } catch (RuntimeException ignored) {
      // The chosen type was refused. Retry with media playback alone so the
      // service still runs.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ServiceCompat.startForeground(this, ID, notification(),
              ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
          running = true;
          withMic = false;
        } else {
          // Below Android 10 there is no other type to fall back to.
          stopSelf();
        }
      } catch (RuntimeException alsoDead) {
        stopSelf();
      }
    }
    // Not recreated after the process is killed. The service runs again only after start is
    // called.
    return START_NOT_STICKY;
  }

  private Notification notification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      // The channel is created only once. An existing channel keeps the name and importance it was
      // created with.
      if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "کلاس زنده",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("وقتی در کلاس زنده هستید نشان داده می\u200cشود تا صدا قطع نشود");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
      }
    }

    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, ID, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle("در کلاس زنده هستید")
        .setContentText("برای برگشت به کلاس لمس کنید")
        .setOngoing(true)
        .setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setContentIntent(pi)
        .build();
  }

  @Override
  public void onDestroy() {
    running = false;
    withMic = false;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Swiping the app away ends the class, so the service should not outlive it.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
