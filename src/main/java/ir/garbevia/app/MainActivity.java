package ir.garbevia.app;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Rational;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

/** Capacitor web view + the app-wide plumbing that is switched per screen. */
public class MainActivity extends BridgeActivity {

    private AppLock lock;
    /** URL of the page currently on screen, fed back from the web view. */
    private volatile String currentUrl = "";
    /** Set while an exam is being taken. */
    private volatile boolean examMode = false;
    /**
     * Lock task state as last seen during an exam. onResume compares it with the current state to
     * tell whether the pin was lifted while away.
     */
    private volatile boolean examPinned = false;
    /**
     * elapsedRealtime in ms at the last pause during an exam; 0 means there is no pause to account
     * for.
     */
    private long pausedAt = 0;
    private volatile boolean liveOn = false;

    /** True while the activity is resumed. */
    public static boolean isVisible() { return visible; }
    /**
     * Written on the UI thread and read by NotifyWorker on a worker thread, hence volatile. While
     * it is true, the worker posts no system notifications.
     */
    private static volatile boolean visible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(GarbeviaShellPlugin.class);

        String origin = SchoolStore.origin(this);
        rememberOpenUrl(getIntent(), origin); // arriving from a school notification

        CapConfig.Builder config = new CapConfig.Builder(this)
            .setAndroidScheme("https")
            .setHostname("localhost")
            .setAppendedUserAgentString("GarbeviaApp/" + BuildConfig.VERSION_NAME)
            .setBackgroundColor("#F3F6FB")
            .setCaptureInput(false)
            .setAllowMixedContent(false);
        // With a school set, navigation is allowed to exactly its host.
        if (origin != null) {
            config.setAllowNavigation(new String[]{ Origins.host(origin) });
        }
        // Must be assigned before super.onCreate, which builds the bridge from this config.
        this.config = config.create();

        super.onCreate(savedInstanceState);

        bridge.setWebViewClient(new ShellWebViewClient(bridge, this));
        lock = new AppLock(this);
        // Every page the web view loads can reach this object, so NativeApi checks onSchoolPage
        // itself.
        bridge.getWebView().addJavascriptInterface(new NativeApi(this), "GarbeviaNative");

        // Downloads started by the web view are handed to FileDownloads.
        bridge.getWebView().setDownloadListener((url, ua, cd, mime, len) ->
            FileDownloads.handle(this, url, ua, cd, mime));

        // The channel must exist before any notification can arrive.
        if (origin != null) {
            Notifier.ensureChannel(this);
            ClassAlarms.start(this);
            askNotificationPermissionOnce();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        if (lock != null && !isInPip()) {
            // Session stays open through exams and background listening, so
            // the gate is turned off for both.
            lock.onResume(liveOn || examMode);
        }

        if (examMode && bridge != null) {
            // Whole seconds away. For example, a pause at 10000 ms and a resume at 73500 ms gives
            // 63. With no recorded pause it reports 0.
            long away = pausedAt > 0
                ? (SystemClock.elapsedRealtime() - pausedAt) / 1000 : 0;
            // Cleared so a later resume without a pause does not count the same gap twice.
            pausedAt = 0;
            boolean nowPinned = NativeApi.pinned(this);
            // Pinned before the pause but not any more: the pin was lifted while away.
            boolean attemptOutsideLockTask = examPinned && !nowPinned;
            examPinned = nowPinned;
            String js = "window.garbeviaExamResumed && window.garbeviaExamResumed("
                + away + "," + attemptOutsideLockTask + "," + nowPinned + ")";
            bridge.getWebView().post(
                () -> bridge.getWebView().evaluateJavascript(js, null));
        }
    }

    @Override
    public void onPause() {
        visible = false;
        if (lock != null) lock.onPause();
        // Only pauses during an exam are timed; otherwise pausedAt stays 0.
        if (examMode) pausedAt = SystemClock.elapsedRealtime();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the live service so it does not outlive the activity.
        if (liveOn) LiveService.stop(this);
        super.onDestroy();
    }

    public AppLock appLock() { return lock; }

    // --- live listening ----------------------------------------------------

    /** With no live page in view this can only turn off. */
    public void setLive(boolean on) {
        if (on && !isLiveUrl(currentUrl)) return;
        liveOn = on;
        if (on) LiveService.start(this); else LiveService.stop(this);
        // Refreshes the params so that auto-enter on Android 12+ follows liveOn.
        updatePip();
    }

    private static boolean isLiveUrl(String url) {
        return url != null && url.matches("^https?://[^/]+/live/\\d+/?(\\?.*)?(#.*)?$");
    }

    // --- picture in picture --------------------------------------------------

    private boolean pipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private boolean isInPip() {
        return isInPictureInPictureMode();
    }

    private PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ auto-enter replaces the explicit call in onUserLeaveHint.
            b.setAutoEnterEnabled(liveOn && !examMode).setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    private void updatePip() {
        if (!pipSupported()) return;
        try { setPictureInPictureParams(pipParams()); } catch (RuntimeException ignored) {}
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Before Android 12 picture-in-picture is entered by hand; never during an exam.
        if (liveOn && !examMode && pipSupported()
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try { enterPictureInPictureMode(pipParams()); } catch (RuntimeException ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        runJs("window.garbeviaPip && window.garbeviaPip(" + isInPip + ")");
    }

    /** Push state into the page; dropped if there is no bridge yet. */
    public void runJs(String script) {
        if (bridge == null) return;
        // Posted so the script runs on the UI thread whichever thread calls runJs.
        bridge.getWebView().post(
            () -> bridge.getWebView().evaluateJavascript(script, null));
    }

    public boolean isExamMode() { return examMode; }

    // --- exam locking -------------------------------------------------------

    public void startExam(boolean pin) {
        examMode = true;
        // FLAG_SECURE keeps the exam out of screenshots, screen recordings and the recent-apps
        // preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (pin) {
            // If lock task cannot start, the exam runs with the secure flag only.
            try { startLockTask(); } catch (RuntimeException ignored) {}
        }
        // Read the lock task state once it has had time to settle.
        if (bridge != null) {
            // Until this fires, examPinned keeps its earlier value.
            bridge.getWebView().postDelayed(
                () -> examPinned = NativeApi.pinned(this), 1500);
        }
    }

    public void endExam() {
        // Repeated calls, e.g. from setCurrentUrl and from the page, do nothing after the first.
        if (!examMode) return;
        examMode = false;
        examPinned = false;
        pausedAt = 0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            // Lock task is stopped only when one is active.
            if (NativeApi.pinned(this)) stopLockTask();
        } catch (RuntimeException ignored) {}
    }

    // --- notifications ------------------------------------------------------

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() hands the start intent here too: its target is kept as next.
        if (intent == getIntent()) return;
        // A notification tapped while the app is running lands here.
        String url = (intent != null) ? intent.getStringExtra(Notifier.EXTRA_URL) : null;
        // Only targets on the current school's origin are loaded. Any other URL, or no bridge yet,
        // leaves the page as it is.
        if (url != null && Origins.sameOrigin(SchoolStore.origin(this), url) && bridge != null) {
            bridge.getWebView().loadUrl(url);
        }
    }

    /** Remember a notification's target so the first render opens there. */
    private void rememberOpenUrl(Intent intent, String origin) {
        String url = (intent == null) ? null : intent.getStringExtra(Notifier.EXTRA_URL);
        // On a cold start the web view has not loaded yet, so the target is stored for the page to
        // pick up through getSchool.
        if (url != null && Origins.sameOrigin(origin, url)) {
            SchoolStore.setNext(this, url);
        }
    }

    private void askNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (Notifier.allowed(this)) return;
        // Shares its preferences file with NotifyWorker's cursors; the "asked" key cannot clash
        // with their "last:" keys.
        SharedPreferences p = getSharedPreferences("garbevia_notify", MODE_PRIVATE);
        if (p.getBoolean("asked", false)) return;
        // The flag is written before asking, so a dismissed or denied dialog is never shown again.
        p.edit().putBoolean("asked", true).apply(); // ask once, never harass
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7);
    }

    // --- local pages ----------------------------------------------------------

    /** Load a page of the app itself (e.g. the downloads list). */
    public void openLocal(String path) {
        // The path is appended after a slash, e.g. "downloads.html".
        bridge.getWebView().loadUrl(bridge.getLocalUrl() + "/" + path);
    }

    /** Records the page on screen; leaving the exam or live page ends that mode. */
    public void setCurrentUrl(String url) {
        // Null becomes "" so that the checks below and onSchoolPage never see null.
        currentUrl = (url == null) ? "" : url;
        // Any URL without "/take/" counts as leaving the exam.
        if (examMode && !currentUrl.contains("/take/")) {
            // endExam changes window flags and lock task, so it goes through the UI thread.
            runOnUiThread(this::endExam);
        }
        if (liveOn && !isLiveUrl(currentUrl)) {
            runOnUiThread(() -> setLive(false));
        }
    }

    public boolean onSchoolPage() {
        return Origins.sameOrigin(SchoolStore.origin(this), currentUrl);
    }

    public void restartShell() {
        // Recreate the activity on the UI thread.
        runOnUiThread(this::recreate);
    }
}
