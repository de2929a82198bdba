/*
 * Posts school notices on one high-importance channel. A tapped notice reopens MainActivity
 * carrying its target page in EXTRA_URL. show checks allowed first, then ensures the channel, so
 * posting does not rely on ensureChannel having run earlier.
 */
package ir.garbevia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Notification channel and posting of school notices.
 */
public final class Notifier {

    public static final String CHANNEL = "garbevia_school";
    /**
     * MainActivity reads this extra in two places: on a cold start it is saved as the next page,
     * and on a running app it is loaded directly.
     */
    public static final String EXTRA_URL = "open_url";

    private Notifier() {}

    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // An existing channel is returned from early, so repeated calls cost nothing.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "اعلان‌های مدرسه", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("شروع کلاس، پیام معلم، تکلیف و اطلاعیه‌ها");
        nm.createNotificationChannel(ch);
    }

    public static boolean allowed(Context c) {
        // Below Android 13 there is no runtime permission, so only the app-wide notification
        // switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /** Stable id per item, so an update replaces instead of stacking. */
    public static void show(Context c, int id, String title, String body, String url) {
        if (!allowed(c)) return;
        ensureChannel(c);

        // A null url becomes an empty extra, so the key is always present.
        Intent open = new Intent(c, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_URL, url == null ? "" : url)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the notice id as the request code gives each id its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes a repeated id replace the old target, as with the fixed id -1
        // summary.
        PendingIntent pi = PendingIntent.getActivity(c, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);
        try {
            NotificationManagerCompat.from(c).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Permission can be revoked between check and notify.
        }
    }
}
