package ir.garbevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the school's new notifications and shows them natively, schedules
 * the class alarms the school sends, and refreshes the offline snapshot.
 */
public class NotifyWorker extends Worker {

    private static final String PREFS = "garbevia_notify";

    /**
     * Set by every fetch. saveOffline reads it right after its own fetch, so it reflects that
     * request.
     */
    private int lastCode = 0; // status of the most recent request

    public NotifyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        String origin = SchoolStore.origin(c);
        if (origin == null) return Result.success(); // shell not set up yet

        String cookie = CookieManager.getInstance().getCookie(origin);
        if (cookie == null || cookie.isEmpty()) {
            // Logged out: the snapshot must not outlive the session.
            OfflineStore.clear(c);
            return Result.success();
        }

        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "last:" + origin; // per school, never a single global cursor
        // -1 means no cursor yet, and the first request then goes without ?after.
        long after = p.getLong(key, -1);

        try {
            String url = origin + "/app/notifications.json"
                + (after >= 0 ? "?after=" + after : "");
            JSONObject res = fetch(url, cookie);
            // On a non-200 reply this run leaves the cursor, the alarms and the snapshot
            // untouched.
            if (res == null) return Result.success();

            JSONArray items = res.optJSONArray("items");
            // The page is the notification centre while it is in view.
            boolean onScreen = MainActivity.isVisible();
            if (items != null && !onScreen) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject n = items.getJSONObject(i);
                    String link = n.optString("url", "");
                    // A notification may only send the user inside this school.
                    if (!link.isEmpty() && !Origins.sameOrigin(origin, link)) {
                        // A foreign link is replaced by the school's root rather than dropped.
                        link = origin + "/";
                    }
                    // The item id doubles as the notification id, so a re-sent item replaces its
                    // earlier notification.
                    Notifier.show(c, n.optInt("id"), n.optString("title"),
                        n.optString("body"), link);
                }

                int more = res.optInt("more", 0);
                if (more > 0) {
                    // Fixed id -1, which no school item id takes, so each new summary replaces
                    // the previous one.
                    Notifier.show(c, -1, "اعلان‌های بیشتر",
                        "و " + Persian.digits(more) + " اعلان دیگر در سایت مدرسه",
                        origin + "/notifications/");
                }
            }

            // Advance even when nothing was shown, so on-screen days do not pile up.
            long latest = res.optLong("latest", Math.max(after, 0));
            // A missing "latest" keeps the cursor, or sets 0 when there was none (e.g. -1 becomes
            // 0).
            p.edit().putLong(key, latest).apply();

            // Schedule the class alarms the school sent.
            ClassAlarms.schedule(c, res.optJSONArray("alarms"));

            // Refresh the offline snapshot.
            saveOffline(c, origin, cookie);
            return Result.success();
        } catch (IOException | JSONException e) {
            return Result.success(); // a quiet day beats a crash
        }
    }

    /** Stores a fresh snapshot; clears the old one only when the session is gone. */
    private void saveOffline(Context c, String origin, String cookie) {
        try {
            JSONObject pack = fetch(origin + "/app/offline.json", cookie);
            if (pack == null) {
                // Logged out: the old snapshot no longer belongs to anyone here.
                if (lastCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || lastCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    OfflineStore.clear(c);
                }
                return;
            }
            // Stamped with the origin so that getOffline can refuse it after a school switch.
            pack.put("origin", origin);
            OfflineStore.save(c, pack.toString());
        } catch (IOException | JSONException ignored) {
            // Possibly a transient failure: the last good snapshot stays.
        }
    }

    /** Null when the server answers anything but 200. */
    private JSONObject fetch(String urlStr, String cookie)
            throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Keeps a redirect to a login page from being followed and read as a 200 feed.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "GarbeviaApp/" + BuildConfig.VERSION_NAME + " (notify)");

            int code = conn.getResponseCode();
            lastCode = code;
            if (code != HttpURLConnection.HTTP_OK) return null;

            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Reading stops once 256 KiB (262144 bytes) are buffered, with at most one more
                // 8192-byte chunk written. A cut-off body then fails to parse and the run ends
                // quietly.
                byte[] buf = new byte[8192];
                int n;
                // A notification feed has no business being megabytes big.
                while ((n = in.read(buf)) > 0 && out.size() < 256 * 1024) {
                    out.write(buf, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            conn.disconnect();
        }
    }
}
