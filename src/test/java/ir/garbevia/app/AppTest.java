/*
 * Base class for the Robolectric tests. A @Before hook installs a WorkManager built on synchronous
 * executors, and launch() drives MainActivity through Start, keeping both the controller and the
 * activity in fields. The helpers reach that activity's Capacitor web view through its shadow, so
 * a test calls launch() before any helper that uses webView(). call() posts a bridge message and
 * pumps the main looper until the matching fromNative reply appears. restarted() swaps the
 * activity field for the newly resumed instance, and the @After hook pauses whatever is still
 * resumed and closes the work database.
 */
package ir.garbevia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs on a fresh app with a fresh WorkManager: its own, with an in-memory database and
 * its work run on the calling thread, so that a test sees what the work did once the main looper
 * is idle. The manifest's provider then finds it in place.
 * <p>
 * The helpers act as the page does under Robolectric, where the web view runs no JavaScript:
 * plugin calls through Capacitor's {@code androidBridge}, page loads reported through the web
 * view client that MainActivity set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Already in the form Origins.normalize returns (lowercase, no port, no path), so tests
     * compare it directly with stored origins.
     */
    protected static final String SCHOOL = "https://school.example.ir";
    protected Application app;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    /**
     * Source of the callbackIds that call() makes. It counts up within one test instance, so each
     * reply can be told apart from earlier ones.
     */
    private int calls = 0;

    @Before
    public void freshWorkManager() {
        app = RuntimeEnvironment.getApplication();
        Start.device();
        Configuration config = new Configuration.Builder()
            .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build();
        // The final true gives WorkManagerImpl an in-memory database. setDelegate makes
        // getInstance return this instance, replacing the one left by an earlier test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
            new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    protected MainActivity launch() {
        return launch(Start.launcherIntent());
    }

    protected MainActivity launch(Intent intent) {
        // The controller is kept for lifecycle steps (pause, resume, newIntent) and the activity
        // for the web view helpers.
        controller = Start.launch(intent);
        activity = controller.get();
        return activity;
    }

    /** The app leaves the screen: a later test starts with none of it visible. */
    @After
    public void leave() {
        // Every resumed activity is paused, not only the field, which also covers an activity that
        // replaced it after a restart.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
        // Closes the in-memory database of the instance set in freshWorkManager; the next test's
        // @Before installs a new one.
        WorkManagerImpl.getInstance(app).getWorkDatabase().close();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    protected NativeApi garbeviaNative() {
        // The object MainActivity bound as GarbeviaNative; the cast fails if that name is bound to
        // anything else.
        return (NativeApi) shadowOf(webView()).getJavascriptInterface("GarbeviaNative");
    }

    /** The web view starts loading a page. */
    protected void open(String url) {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // The favicon argument is null; idle() then runs whatever the client posted to the main
        // looper.
        client.onPageStarted(webView(), url, null);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After the shell restarted itself: the activity that now runs. */
    protected MainActivity restarted() {
        idle();
        MainActivity before = activity;
        // Takes the first resumed activity; the check below fails the test if it is still the old
        // instance.
        activity = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
            .getActivitiesInStage(Stage.RESUMED).iterator().next();
        if (activity == before) throw new AssertionError("the shell did not restart");
        return activity;
    }

    /** Capacitor's reply ({success, data | error}) to a GarbeviaShell call made as the page makes it. */
    protected JSONObject call(String method, JSONObject options) throws Exception {
        WebView view = webView();
        // For example, the third call in a test uses the callbackId test3.
        String callbackId = "test" + (++calls);
        ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(
            new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "GarbeviaShell").put("methodName", method)
                .put("options", options).toString());
        // Capacitor replies by evaluating window.Capacitor.fromNative(<json>), and this wrapper is
        // stripped before parsing.
        String prefix = "window.Capacitor.fromNative(";
        // One main-thread task at a time: the reply is read before a restart that follows it.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Up to 1000 rounds of one task or a 10 ms sleep. Sleeping while idle gives work on other
        // threads time to post back.
        for (int i = 0; i < 1000; i++) {
            if (!main.isIdle()) main.runOneTask(); else Thread.sleep(10);
            String js = shadowOf(view).getLastEvaluatedJavascript();
            // Matching the quoted callbackId skips a reply to an earlier call that is still the
            // last evaluated script.
            if (js != null && js.startsWith(prefix) && js.contains("\"" + callbackId + "\"")) {
                // length() - 1 drops the closing parenthesis.
                return new JSONObject(js.substring(prefix.length(), js.length() - 1));
            }
        }
        throw new AssertionError("no reply to " + method);
    }
}
