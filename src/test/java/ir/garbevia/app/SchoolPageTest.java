/*
 * Tests the school-related jobs in MainActivity through both the Capacitor GarbeviaShell plugin,
 * via call(), and the GarbeviaNative object. Choosing or forgetting a school makes the shell
 * restart, so those tests call restarted() after the reply and then act on the new activity.
 * Whether the web view is on the school's own origin, tracked from the web view client's
 * callbacks, governs what info(), downloads(), changeSchool() and openNotificationSettings() do.
 */
package ir.garbevia.app;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 5 and 14: the school, the page on screen, offline, notification status. */
public class SchoolPageTest extends AppTest {

    @Test
    public void choosingASchool() throws Exception {
        launch();
        // An unusable origin fails with a Persian message and stores nothing.
        JSONObject bad = call("setSchool", new JSONObject().put("origin", "javascript:alert(1)"));
        assertFalse(bad.getBoolean("success"));
        assertEquals("نشانی مدرسه درست نیست.", bad.getJSONObject("error").getString("message"));
        assertNull(SchoolStore.origin(app));

        MainActivity before = activity;
        // The origin is normalized before it is saved, and next is handed back after the restart.
        JSONObject ok = call("setSchool", new JSONObject().put("origin", " HTTPS://School.Example.IR:443/x ")
            .put("name", "دبستان").put("next", SCHOOL + "/class/5"));
        assertTrue(ok.getBoolean("success"));
        assertEquals(SCHOOL, SchoolStore.origin(app));
        assertEquals("دبستان", SchoolStore.name(app));
        restarted();
        // The old activity is destroyed, not only paused.
        assertTrue(before.isDestroyed());

        JSONObject school = call("getSchool", new JSONObject()).getJSONObject("data");
        assertEquals(SCHOOL, school.getString("origin"));
        assertEquals(SCHOOL + "/class/5", school.getString("next"));
        // next was used up by the first getSchool.
        assertFalse(call("getSchool", new JSONObject()).getJSONObject("data").has("next"));
    }

    @Test
    public void forgettingTheSchool() throws Exception {
        SchoolStore.save(app, SCHOOL, "دبستان");
        OfflineStore.save(app, new JSONObject().put("origin", SCHOOL).toString());
        launch();
        // An alarm a minute ahead, so there is one for resetSchool to cancel.
        ClassAlarms.schedule(app, new JSONArray().put(System.currentTimeMillis() + 60_000));
        assertTrue(call("resetSchool", new JSONObject()).getBoolean("success"));
        restarted();
        assertNull(SchoolStore.origin(app));
        assertNull(OfflineStore.load(app));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("garbevia-notify").get().get(0).getState());

        // changeSchool: only the school's own page may ask, and the snapshot stays.
        SchoolStore.save(app, SCHOOL, "دبستان");
        OfflineStore.save(app, "{}");
        // Called from another origin, changeSchool leaves the stored school in place.
        open("https://other.example.ir/");
        garbeviaNative().changeSchool();
        assertEquals(SCHOOL, SchoolStore.origin(app));
        open(SCHOOL + "/home");
        garbeviaNative().changeSchool();
        restarted();
        assertNull(SchoolStore.origin(app));
        // Unlike resetSchool, changeSchool keeps the offline snapshot.
        assertEquals("{}", OfflineStore.load(app));
    }

    @Test
    public void onlyTheSchoolsOwnPagesAreTrusted() throws Exception {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        assertFalse(activity.onSchoolPage()); // the local start page
        // info() reports an empty school while the web view is off the school's pages.
        assertEquals("", new JSONObject(garbeviaNative().info()).getString("school"));

        shadowOf(app).clearNextStartedActivities(); // the notification permission's dialog
        open(SCHOOL + "/class/5?tab=1");
        assertTrue(activity.onSchoolPage());
        assertEquals(SCHOOL, new JSONObject(garbeviaNative().info()).getString("school"));

        // A history update to another origin (no page load) is followed too.
        shadowOf(webView()).getWebViewClient()
            .doUpdateVisitedHistory(webView(), "https://school.example.ir.evil.com/", false);
        assertFalse(activity.onSchoolPage());
        assertEquals("", new JSONObject(garbeviaNative().info()).getString("school"));
        // Off the school's pages, downloads() gives an empty list and openNotificationSettings
        // starts nothing.
        assertEquals("[]", garbeviaNative().downloads());
        garbeviaNative().openNotificationSettings();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlinePageAndSnapshot() throws Exception {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        String failed = SCHOOL + "/class/5?a=1&b=2";
        // A main-frame error on another origin does not load the offline page.
        receivedError("https://cdn.example.ir/app.js", true);
        receivedError(SCHOOL + "/logo.png", false);
        // Neither error above moved the web view off the local start page.
        assertEquals("https://localhost", shadowOf(webView()).getLastLoadedUrl());
        receivedError(failed, true);
        // The failed URL is encoded into retry, so its ? and & stay inside one parameter.
        assertEquals("https://localhost/offline.html?retry=" + Uri.encode(failed),
            shadowOf(webView()).getLastLoadedUrl());

        OfflineStore.save(app, new JSONObject().put("origin", SCHOOL).put("classes", 3).toString());
        assertEquals(3, call("getOffline", new JSONObject()).getJSONObject("data")
            .getJSONObject("data").getInt("classes"));
        // A snapshot saved for another origin is not handed out.
        OfflineStore.save(app, new JSONObject().put("origin", "https://other.example.ir").toString());
        assertFalse(call("getOffline", new JSONObject()).getJSONObject("data").has("data"));
        OfflineStore.save(app, "{corrupt");
        assertFalse(call("getOffline", new JSONObject()).getJSONObject("data").has("data"));
        // The unparseable snapshot is gone after the read.
        assertNull(OfflineStore.load(app));
    }

    private void receivedError(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the error passed below is null.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), request, null);
    }

    @Test
    public void notificationStatusAndSettings() {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        // notifications() follows the POST_NOTIFICATIONS permission.
        assertEquals("off", garbeviaNative().notifications());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("on", garbeviaNative().notifications());

        shadowOf(app).clearNextStartedActivities(); // the permission's dialog
        garbeviaNative().openNotificationSettings(); // the local page: refused
        assertNull(shadowOf(app).getNextStartedActivity());
        open(SCHOOL + "/settings");
        garbeviaNative().openNotificationSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The app's own package name.
        assertEquals("ir.garbevia.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
