/*
 * Tests exam mode, the live class and the app lock, each driven through the page's GarbeviaNative
 * object after open() has put the web view on a school page. Time away is simulated by pausing the
 * controller, advancing the main looper's clock with away() and resuming. Results are read from
 * the window's FLAG_SECURE, the JavaScript last evaluated in the web view, started and stopped
 * services, and whether the lock screen's text is shown. lastJs() idles first, so posted callbacks
 * run before the script is read.
 */
package ir.garbevia.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 12 and 13: exam mode, live class and the app lock. */
public class ModesTest extends AppTest {

    private static void away(Duration time) {
        // idleFor advances Robolectric's clock and runs the delayed tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String lastJs() {
        idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private boolean secure() {
        // True while FLAG_SECURE is set on the activity's window.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void examMode() {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        NativeApi page = garbeviaNative();
        assertEquals("error", page.examStart(true)); // not on the school's page
        open(SCHOOL + "/take/12");
        // true asks for a pinned exam; the later call with false gives secure only.
        assertEquals("ok", page.examStart(true));
        idle();
        assertTrue(secure());
        assertEquals("pinned", page.examState());
        away(Duration.ofMillis(1500)); // the pin is read once it has settled

        controller.pause();
        // 63 seconds away, which the page receives as the first argument of garbeviaExamResumed.
        away(Duration.ofSeconds(63));
        shadowOf(app.getSystemService(ActivityManager.class))
            .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE); // the pin was lifted
        controller.resume();
        assertEquals("window.garbeviaExamResumed && window.garbeviaExamResumed(63,true,false)", lastJs());
        assertEquals("secure", page.examState());

        open(SCHOOL + "/home"); // leaving the exam ends it
        assertFalse(secure());
        assertEquals("off", page.examState());

        open(SCHOOL + "/take/13");
        // Without pinning, the state is secure rather than pinned.
        page.examStart(false);
        idle();
        assertEquals("secure", page.examState());
        page.examEnd();
        idle();
        assertEquals("off", page.examState());
        assertFalse(secure());
    }

    @Test
    public void liveClass() {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        // Clears services started during launch, so the checks below see only the live service.
        shadowOf(app).clearStartedServices();
        NativeApi page = garbeviaNative();
        open(SCHOOL + "/class/5");
        // On a class page rather than a live page, liveState starts nothing.
        page.liveState(true);
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        open(SCHOOL + "/live/5");
        page.liveState(true);
        idle();
        ServiceController<LiveService> service = Robolectric.buildService(LiveService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("در کلاس زنده هستید", notice.extras.getString(Notification.EXTRA_TITLE));
        // Without the microphone permission, only the media playback type is used.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.get().getForegroundServiceType());

        // With the microphone allowed, the service is started again with the microphone type.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.liveState(true);
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());
        // Start id 2 delivers the new start, after which the service holds the combined type.
        service.startCommand(0, 2);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.get().getForegroundServiceType());

        // Picture-in-picture changes are passed to the page's garbeviaPip hook.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("window.garbeviaPip && window.garbeviaPip(true)", lastJs());

        open(SCHOOL + "/home"); // leaving the live page stops it
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(LiveService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();

        open(SCHOOL + "/live/6");
        page.liveState(true);
        idle();
        Robolectric.buildService(LiveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        controller.pause().stop().destroy(); // the activity ends: the service goes with it
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    private boolean locked() {
        return find(activity.getWindow().getDecorView());
    }

    private static boolean find(View v) {
        // The lock screen is found by its exact text. isShown also needs every ancestor to be
        // visible, so a hidden overlay counts as unlocked.
        if (v instanceof TextView && "میناب قفل است".contentEquals(((TextView) v).getText())) {
            return v.isShown();
        }
        // Depth-first search over the whole tree below the decor view.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void appLock() {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        open(SCHOOL + "/settings");
        ShadowBiometricManager device = Shadow.extract(app.getSystemService(BiometricManager.class));
        device.setCanAuthenticate(false); // no biometrics and no screen lock
        assertEquals("unavailable", garbeviaNative().lockState());

        device.setCanAuthenticate(true);
        // Weak biometrics or the device credential, so lockState reports off rather than
        // unavailable.
        device.setAuthenticatorType(Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL);
        assertEquals("off", garbeviaNative().lockState());
        garbeviaNative().setLock(true);
        idle();
        assertEquals("off", garbeviaNative().lockState()); // not before the user authenticates
        // Completes the prompt that setLock opened; only then is the page told and the state turns
        // on.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("window.garbeviaLockChanged && window.garbeviaLockChanged('on')", lastJs());
        assertEquals("on", garbeviaNative().lockState());

        // A cold start is covered until the user authenticates.
        launch();
        idle();
        assertTrue(locked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked());

        controller.pause();
        // 30 seconds away leaves the app unlocked and 60 locks it, so the limit lies above 30 and
        // at most 60 seconds.
        away(Duration.ofSeconds(30));
        controller.resume();
        idle();
        assertFalse(locked());
        controller.pause();
        away(Duration.ofSeconds(60));
        controller.resume();
        idle();
        assertTrue(locked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked());

        // Not during an exam.
        open(SCHOOL + "/take/12");
        garbeviaNative().examStart(false);
        idle();
        controller.pause();
        // Five minutes is well past the lock limit, yet the app stays unlocked while an exam runs.
        away(Duration.ofMinutes(5));
        controller.resume();
        idle();
        assertFalse(locked());
    }
}
