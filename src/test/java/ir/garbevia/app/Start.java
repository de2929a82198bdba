/*
 * Launches MainActivity under Robolectric the way a phone's launcher would. device() registers a
 * current WebView package and gives the active network INTERNET and VALIDATED capabilities.
 * launch() calls device(), starts the androidx.startup provider and then sets the activity up. The
 * start test launches with launcherIntent() and only prints what it finds; it fails only if
 * launching throws. main() runs this class through JUnitCore.
 */
package ir.garbevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, with Robolectric as the host: starts MainActivity from the launcher
 * intent as Android does. main() is the README's start command; the tests start the app through
 * launch() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The exit status is 0 only when every test in the class passes and 1 otherwise, so a
        // shell can check the result.
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** The launcher's intent for this app, as the home screen sends it. */
    public static Intent launcherIntent() {
        Context c = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest declares for MAIN/LAUNCHER,
        // and gives null if there is none.
        return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    }

    /** What the phone has and Robolectric lacks: an installed WebView and a validated network. */
    public static void device() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Makes WebView.getCurrentWebViewPackage() report this package during the test run.
        ShadowWebView.setCurrentWebViewPackage(webView);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both capabilities go on the active network, so code that checks either capability of
        // cm.getActiveNetwork() finds a working connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    /**
     * Starts the app with the given intent: the device's installed WebView and androidx.startup's
     * provider from the manifest come first, as on a phone.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        device();
        // buildActivity does not start content providers, so the startup provider is set up by
        // hand first. Its authority must match the manifest's "<package>.androidx-startup" for its
        // initializers to run before the activity is created.
        Robolectric.setupContentProvider(InitializationProvider.class,
            RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        // setup() drives create, start, postCreate, resume and visible, so the controller holds a
        // fully started activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() {
        MainActivity activity = launch(launcherIntent()).get();
        WebView view = activity.getBridge().getWebView();
        // getLastLoadedUrl() prints as null if the WebView never loaded anything.
        System.out.println("loaded: " + shadowOf(view).getLastLoadedUrl());
        System.out.println("plugin GarbeviaShell: "
            + (activity.getBridge().getPlugin("GarbeviaShell") != null ? "registered" : "missing"));
        for (String name : new String[]{ "androidBridge", "GarbeviaNative" }) {
            System.out.println("javascript interface " + name + ": "
                + (shadowOf(view).getJavascriptInterface(name) != null ? "registered" : "missing"));
        }
    }
}
