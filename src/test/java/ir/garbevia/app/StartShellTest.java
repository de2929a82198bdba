package ir.garbevia.app;

import android.Manifest;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the shell starts from the launcher. */
public class StartShellTest extends AppTest {

    @Test
    public void startsOnTheLocalPageAndSetsUpTheStoredSchool() throws Exception {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        Bridge bridge = activity.getBridge();

        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("GarbeviaShell"));
        assertTrue(shadowOf(bridge.getWebView()).getJavascriptInterface("GarbeviaNative")
            instanceof NativeApi);
        // assertArrayEquals fails on any extra host or a missing one, so the config must hold
        // exactly this one entry.
        assertArrayEquals(new String[]{ "school.example.ir" }, bridge.getConfig().getAllowNavigation());
        assertNotNull(app.getSystemService(NotificationManager.class)
            .getNotificationChannel(Notifier.CHANNEL));
        List<WorkInfo> periodic = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("garbevia-notify").get();
        // get(0) throws when nothing was enqueued under the name, so this line also checks that
        // the work exists.
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
            asked.requestedPermissions);

        // Asked once: a later start does not ask again.
        MainActivity again = launch();
        // Each activity has its own shadow, so null means the second activity made no permission
        // request at all.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void withoutASchoolNothingIsScheduled() throws Exception {
        launch();
        // getNotificationChannel returns null for a channel id that was never created.
        assertNull(app.getSystemService(NotificationManager.class)
            .getNotificationChannel(Notifier.CHANNEL));
        assertTrue(WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("garbevia-notify").get().isEmpty());
    }
}
