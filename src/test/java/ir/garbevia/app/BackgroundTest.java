/*
 * Tests the background jobs against a local SchoolServer, which serves the JSON this class writes
 * to a temp file: a session, a notification feed, an offline snapshot and class alarm times. Each
 * test edits db or feed, calls write() so the server sees the change, then starts or triggers
 * ClassAlarms. It then idles the main looper so the synchronous WorkManager runs the check.
 * Results are read from the shadow NotificationManager, the shadow AlarmManager, the
 * garbevia_notify preferences and OfflineStore.
 */
package ir.garbevia.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ir.garbevia.app.host.SchoolServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 8, against the school server's stand-in. */
public class BackgroundTest extends AppTest {
    private SchoolServer server;
    private Path data;
    private String school;
    /**
     * The feed array is held inside db, so add() changes what write() serialises.
     */
    private final JSONArray feed = new JSONArray();
    private final JSONObject db = new JSONObject();

    @Before
    public void schoolServer() throws Exception {
        data = Files.createTempFile("school", ".json");
        // Port 0, so the real origin is read back from the server rather than built here; it
        // differs from SCHOOL.
        server = new SchoolServer(0, data);
        school = server.origin();
        // The session value matches the cookie set below, and classes 3 is read back from the
        // saved snapshot.
        db.put("session", "sid=abc").put("notifications", feed).put("offline", new JSONObject().put("classes", 3));
        // Seven items with ids 1 to 7, each linking to a page on the school's origin.
        for (int id = 1; id <= 7; id++) add(id, school + "/notice/" + id);
        write();
        SchoolStore.save(app, school, "دبستان");
        // A signed-in session: a lasting cookie, which Capacitor keeps when it starts.
        CookieManager.getInstance().setCookie(school, "sid=abc; Expires=Wed, 01 Jan 2031 00:00:00 GMT");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.deleteIfExists(data);
    }

    private void add(int id, String url) throws Exception {
        feed.put(new JSONObject().put("id", id).put("title", "اعلان " + id).put("body", "متن").put("url", url));
    }

    private void write() throws Exception {
        Files.write(data, db.toString().getBytes(StandardCharsets.UTF_8));
    }

    private long cursor() {
        // Highest feed id already handled for this school, or -1 when none has been stored.
        return app.getSharedPreferences("garbevia_notify", Context.MODE_PRIVATE).getLong("last:" + school, -1);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String target(Notification n) {
        // The URL the notification opens when tapped, read from the intent saved in its
        // PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra(Notifier.EXTRA_URL);
    }

    @Test
    public void schoolNotifications() throws Exception {
        // Index 6 is item 7. Its link to another origin is expected to come back as the school's
        // root, school + "/".
        feed.getJSONObject(6).put("url", "https://elsewhere.example.ir/phish");
        write();
        ClassAlarms.start(app);
        idle();

        // Items 7 to 3, then the summary of the two left.
        assertEquals(6, posted().size());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification ids are the feed ids; the summary uses -1, and items 1 and 2 are left
        // unposted.
        assertEquals(school + "/", target(shadowOf(nm).getNotification(7)));
        assertEquals(school + "/notice/3", target(shadowOf(nm).getNotification(3)));
        assertNull(shadowOf(nm).getNotification(2));
        // The count of the remaining items, 2, appears in Persian digits.
        assertEquals("و ۲ اعلان دیگر در سایت مدرسه",
            shadowOf(nm).getNotification(-1).extras.getString(Notification.EXTRA_TEXT));
        // 7 is the newest id in the feed.
        assertEquals(7, cursor());
        JSONObject snapshot = new JSONObject(OfflineStore.load(app));
        assertEquals(school, snapshot.getString("origin"));
        assertEquals(3, snapshot.getInt("classes"));

        // While the app is on screen the page shows them: nothing is posted, the cursor moves on.
        launch();
        add(8, school + "/notice/8");
        write();
        ClassAlarms.checkNow(app, ExistingWorkPolicy.REPLACE);
        idle();
        // Still 6: item 8 is not posted while the activity is resumed, yet the cursor below
        // reaches 8.
        assertEquals(6, posted().size());
        assertEquals(8, cursor());

        // Logged out: the snapshot goes.
        CookieManager.getInstance().removeAllCookies(null);
        ClassAlarms.checkNow(app, ExistingWorkPolicy.REPLACE);
        idle();
        assertNull(OfflineStore.load(app));
    }

    @Test
    public void classReminders() throws Exception {
        long now = System.currentTimeMillis();
        // One time already past and two ahead; only the two future times become alarms, the
        // earliest first.
        db.put("alarms", new JSONArray().put(now - 60_000).put(now + 3_600_000).put(now + 7_200_000));
        write();
        ClassAlarms.start(app);
        idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(now + 3_600_000, alarms.getNextScheduledAlarm().triggerAtTime);

        // The alarm goes off: its broadcast reaches ClassAlarms, which checks at once.
        add(8, school + "/notice/8");
        // Emptied before the alarm fires, so the check it triggers schedules nothing and the alarm
        // list ends empty.
        db.put("alarms", new JSONArray());
        write();
        // send() delivers the alarm's PendingIntent as the system would when it goes off.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(8, cursor());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        db.put("alarms", new JSONArray().put(now + 3_600_000));
        write();
        ClassAlarms.checkNow(app, ExistingWorkPolicy.REPLACE);
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // stop() removes the alarms and cancels the unique work garbevia-notify.
        ClassAlarms.stop(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("garbevia-notify").get().get(0).getState());
    }

    @Test
    public void openingANotification() throws Exception {
        // Id 5 with a URL on the school's origin; the content intent carries that URL in
        // EXTRA_URL.
        Notifier.show(app, 5, "کلاس", "شروع شد", school + "/class/5");
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(5).contentIntent).getSavedIntent();

        // Cold start: the target waits for the start page, once.
        launch(tap);
        JSONObject first = call("getSchool", new JSONObject()).getJSONObject("data");
        assertEquals(school + "/class/5", first.getString("next"));
        assertFalse(call("getSchool", new JSONObject()).getJSONObject("data").has("next"));

        // Running: the school's target is loaded, any other is ignored.
        controller.newIntent(new Intent(tap).putExtra(Notifier.EXTRA_URL, "https://elsewhere.example.ir/x"));
        assertEquals("https://localhost", shadowOf(webView()).getLastLoadedUrl());
        controller.newIntent(new Intent(tap)); // as Android delivers it: a new Intent
        assertEquals(school + "/class/5", shadowOf(webView()).getLastLoadedUrl());
    }
}
