package ir.garbevia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Delivers class reminders.
 * <p>
 * A periodic worker, bound to the network, checks for reminders every
 * 15 minutes. Alarms set through AlarmManager at the given times wake this
 * receiver, which runs an extra check right away.
 */
public final class ClassAlarms extends BroadcastReceiver {
  private static final String PERIODIC = "garbevia-notify";
  private static final String NOW = "garbevia-notify-now";
  /**
   * Slots map to request codes 100 to 111. cancelAll walks the same range, so changing this also
   * changes which alarms can be cancelled.
   */
  private static final int MAX_ALARMS = 12;

  private static Constraints online() {
    return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
  }

  /** Start the reminder machinery. */
  public static void start(Context context) {
    // KEEP means calling start again leaves the existing schedule alone instead of restarting the
    // 15-minute period.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC,
        ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(online()).build());
    // Check now as well, without waiting for the timer.
    checkNow(context, ExistingWorkPolicy.KEEP);
  }

  /** Stop everything. */
  public static void stop(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
    cancelAll(context);
  }

  /** Run one check now. */
  static void checkNow(Context context, ExistingWorkPolicy policy) {
    // The single unique name means at most one immediate check is pending. The policy decides
    // whether a new request keeps or replaces it.
    WorkManager.getInstance(context).enqueueUniqueWork(NOW, policy,
        new OneTimeWorkRequest.Builder(NotifyWorker.class).setConstraints(online()).build());
  }

  // ---- alarm backstop -----------------------------------------------------

  private static PendingIntent intent(Context c, int slot) {
    Intent i = new Intent(c, ClassAlarms.class).setAction("ir.garbevia.app.CLASS_ALARM");
    // All alarm intents are otherwise identical, so only the request code keeps one slot's
    // PendingIntent from overwriting another's.
    return PendingIntent.getBroadcast(c, 100 + slot, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void cancelAll(Context c) {
    AlarmManager am = c.getSystemService(AlarmManager.class);
    if (am == null) return;
    for (int i = 0; i < MAX_ALARMS; i++) am.cancel(intent(c, i));
  }

  /** Replace the alarm set with the given times (epoch ms). Only times in
   *  the future are scheduled. */
  public static void schedule(Context context, JSONArray times) {
    AlarmManager am = context.getSystemService(AlarmManager.class);
    if (am == null) return;
    // Old alarms are cleared first, so a null or empty array leaves no alarms set.
    cancelAll(context);
    if (times == null) return;

    long now = System.currentTimeMillis();
    int slot = 0;
    for (int k = 0; k < times.length() && slot < MAX_ALARMS; k++) {
      long t;
      // An entry that is not a number is skipped without using a slot.
      try { t = times.getLong(k); } catch (Exception e) { continue; }
      if (t <= now) continue;
      try {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, intent(context, slot));
      } catch (Exception ignored) {
        // The periodic worker still runs on its timer.
      }
      // The slot advances even when setting the alarm threw, so a failed alarm still uses up one
      // of the twelve.
      slot++;
    }
  }

  /** An alarm went off: check now, replacing any pending check. */
  @Override
  public void onReceive(Context context, Intent intent) {
    // The check still waits for the network constraint. REPLACE drops any older pending check in
    // favour of this one.
    checkNow(context, ExistingWorkPolicy.REPLACE);
  }
}
