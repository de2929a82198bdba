/*
 * Drives the two download paths, through the page's GarbeviaNative object and the web view's
 * DownloadListener, and checks the results on the shadow DownloadManager. savingRecordings
 * enqueues recordings into the app's external recordings folder and sets their progress on the
 * shadow requests. It then expects the bridge's listDownloads and the native downloads() to return
 * the same list. webViewDownloads checks which URLs are enqueued with the page's agent and cookie,
 * and which are handed to another app.
 */
package ir.garbevia.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: recordings saved for offline, and files the web view downloads. */
public class DownloadsTest extends AppTest {

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void savingRecordings() throws Exception {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        open(SCHOOL + "/class/5");
        NativeApi page = garbeviaNative();
        // The file is named after the key plus this URL's extension: s-5 and .m4a give s-5.m4a, as
        // checked below.
        assertEquals("started", page.download(SCHOOL + "/rec/5.m4a", "s-5", "جلسه ۵", "ریاضی", "audio"));
        // The same key again reports exists and enqueues nothing, so the request count stays at 2.
        assertEquals("exists", page.download(SCHOOL + "/rec/5.m4a", "s-5", "جلسه ۵", "ریاضی", "audio"));
        // A URL off the school's origin is refused.
        assertEquals("error", page.download("https://cdn.example.ir/6.mp4", "s-6", "", "", "video"));
        // A key with path separators and spaces is refused.
        assertEquals("error", page.download(SCHOOL + "/rec/6.mp4", "../ /", "", "", "video"));
        // The short sleep gives the two downloads distinct start times, so s-6 sorts as the
        // newest.
        Thread.sleep(5);
        assertEquals("started", page.download(SCHOOL + "/rec/6.mp4", "s-6", "جلسه ۶", "علوم", "video"));
        assertEquals(2, downloads().getRequestCount());

        File recordings = app.getExternalFilesDir("recordings");
        JSONArray started = new JSONArray(page.downloads());
        // downloads() lists the newest first, so index 0 is the video and index 1 the audio.
        DownloadManager.Request video = downloads().getRequest(started.getJSONObject(0).getLong("downloadId"));
        DownloadManager.Request audio = downloads().getRequest(started.getJSONObject(1).getLong("downloadId"));
        assertEquals(new File(recordings, "s-5.m4a").getPath(), shadowOf(audio).getDestination().getPath());
        shadowOf(audio).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The file is written so the listed size, 1234, can come from the file on disk.
        Files.write(new File(recordings, "s-5.m4a").toPath(), new byte[1234]);
        shadowOf(video).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(video).setTotalSize(10_000_000);
        // 3,500,000 of 10,000,000 bytes is expected to show as progress 35.
        shadowOf(video).setBytesSoFar(3_500_000);

        JSONArray items = call("listDownloads", new JSONObject()).getJSONObject("data").getJSONArray("items");
        assertEquals(items.toString(), new JSONArray(page.downloads()).toString());
        JSONObject newest = items.getJSONObject(0), older = items.getJSONObject(1);
        assertEquals("s-6", newest.getString("key"));
        assertEquals("running", newest.getString("status"));
        assertEquals(35, newest.getInt("progress"));
        assertEquals("done", older.getString("status"));
        assertEquals(100, older.getInt("progress"));
        assertEquals(1234, older.getLong("size"));

        // Deleting removes both the file and its entry, leaving one download.
        call("deleteDownload", new JSONObject().put("key", "s-5"));
        assertFalse(new File(recordings, "s-5.m4a").exists());
        assertEquals(1, new JSONArray(page.downloads()).length());

        page.openDownloads();
        idle();
        assertEquals("https://localhost/downloads.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void webViewDownloads() {
        SchoolStore.save(app, SCHOOL, "دبستان");
        launch();
        shadowOf(app).clearNextStartedActivities(); // the notification permission's dialog
        CookieManager.getInstance().setCookie(SCHOOL, "session=abc");
        String agent = "Mozilla/5.0 GarbeviaApp/1.2.0";
        // A file off the school's origin is not enqueued.
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://cdn.example.ir/a.pdf",
            agent, null, "application/pdf", 10);
        assertEquals(0, downloads().getRequestCount());

        // The name comes from Content-Disposition, not from the URL with its ?v=2 query.
        shadowOf(webView()).getDownloadListener().onDownloadStart(SCHOOL + "/files/hw.pdf?v=2",
            agent, "attachment; filename=\"hw.pdf\"", "application/pdf", 10);
        // Saved to Garbevia/hw.pdf under the public Downloads directory.
        DownloadManager.Request file = downloads().getRequest(0);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS), "Garbevia/hw.pdf").getPath(),
            shadowOf(file).getDestination().getPath());
        // The request carries the web view's agent and the cookie set for the school.
        assertTrue(shadowOf(file).getRequestHeaders().contains(Pair.create("User-Agent", agent)));
        assertTrue(shadowOf(file).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals("دانلود «hw.pdf» شروع شد", ShadowToast.getTextOfLatestToast());

        // An APK is not enqueued; it is opened with ACTION_VIEW for another app instead.
        shadowOf(webView()).getDownloadListener().onDownloadStart(SCHOOL + "/app/latest.apk",
            agent, null, "application/octet-stream", 10);
        assertEquals(1, downloads().getRequestCount());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SCHOOL + "/app/latest.apk", browser.getDataString());
    }
}
