package ir.garbevia.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shell helpers exposed to the web view as window.GarbeviaNative. Most of them
 * do nothing unless the school's own page is on screen.
 */
public class NativeApi {

    private final MainActivity activity;

    public NativeApi(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String info() {
        JSONObject o = new JSONObject();
        try {
            o.put("app", "garbevia");
            o.put("version", BuildConfig.VERSION_NAME);
            o.put("versionCode", BuildConfig.VERSION_CODE);
            // Only a real school page learns which school it is running in.
            o.put("school", activity.onSchoolPage() ? SchoolStore.origin(activity) : "");
        } catch (JSONException ignored) {}
        return o.toString();
    }

    /** "on" or "off"; callable from any page. */
    @JavascriptInterface
    public String notifications() {
        return Notifier.allowed(activity) ? "on" : "off";
    }

    /** Open the system's notification settings for this app. */
    @JavascriptInterface
    public void openNotificationSettings() {
        if (!activity.onSchoolPage()) return;
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public String download(String url, String key, String title, String subtitle, String kind) {
        // Both checks must pass: the page on screen and the file URL must be on the school's
        // origin.
        if (!activity.onSchoolPage()) return "error";
        // Only the school's own files are fetched natively.
        if (!Origins.sameOrigin(SchoolStore.origin(activity), url)) return "error";
        return Downloads.start(activity, url, key, title, subtitle, kind);
    }

    @JavascriptInterface
    public String downloads() {
        // "[]" keeps the reply a JSON array even off the school page.
        if (!activity.onSchoolPage()) return "[]";
        return Downloads.list(activity).toString();
    }

    @JavascriptInterface
    public void openDownloads() {
        if (!activity.onSchoolPage()) return;
        // loadUrl must run on the UI thread.
        activity.runOnUiThread(() -> activity.openLocal("downloads.html"));
    }

    // --- exam mode ----------------------------------------------------------

    /** Start the exam, optionally pinning the screen. */
    @JavascriptInterface
    public String examStart(boolean pin) {
        if (!activity.onSchoolPage()) return "error";
        activity.runOnUiThread(() -> activity.startExam(pin));
        return "ok";
    }

    @JavascriptInterface
    public void examEnd() {
        // Not gated on the school page, so an exam can always be ended.
        activity.runOnUiThread(activity::endExam);
    }

    /** "off", "secure" (flag only) or "pinned". */
    @JavascriptInterface
    public String examState() {
        if (!activity.isExamMode()) return "off";
        return pinned(activity) ? "pinned" : "secure";
    }

    /** Whether the system is in lock task mode (pinned or locked). */
    static boolean pinned(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Both the pinned and the locked lock task modes count, whether or not this exam started
        // them.
        return am != null
            && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    // --- picture in picture -------------------------------------------------

    /** The live page says when it may or may not take the screen. */
    @JavascriptInterface
    public void liveState(boolean on) {
        // Turning off is allowed from any page; only turning on needs the school page.
        if (on && !activity.onSchoolPage()) return;
        activity.runOnUiThread(() -> activity.setLive(on));
    }

    // --- app lock -----------------------------------------------------------

    /** The lock's state, or "unavailable" off the school page. */
    @JavascriptInterface
    public String lockState() {
        if (!activity.onSchoolPage() || activity.appLock() == null) return "unavailable";
        return activity.appLock().state();
    }

    @JavascriptInterface
    public void setLock(boolean on) {
        if (!activity.onSchoolPage() || activity.appLock() == null) return;
        activity.runOnUiThread(() -> activity.appLock().change(on));
    }

    /** Forget the school on this device and go back to asking for it. */
    @JavascriptInterface
    public void changeSchool() {
        // The offline snapshot is left in place, but getOffline's origin check keeps it hidden
        // under another school.
        if (!activity.onSchoolPage()) return;
        ClassAlarms.stop(activity);
        SchoolStore.clear(activity);
        // restartShell moves recreate onto the UI thread, so it can be called from this JavaScript
        // thread.
        activity.restartShell();
    }
}
