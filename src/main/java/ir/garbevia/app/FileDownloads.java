package ir.garbevia.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 * Hands downloads that arrive through the WebView to Android's
 * {@link DownloadManager}.
 * <p>
 * Downloads are public — the user expects to find them in the system Downloads
 * app — and restricted to the loaded origin so the bridge cannot be abused to
 * save arbitrary URLs.
 */
public final class FileDownloads {
  private FileDownloads() {}

  private static final String APK = "application/vnd.android.package-archive";

  /**
   * @param url                 absolute URL reported by the WebView
   * @param contentDisposition  the response header, may carry the real file name
   * @param mimeType            type from the response headers
   */
  public static void handle(MainActivity activity, String url, String userAgent,
                            String contentDisposition, String mimeType) {
    String origin = SchoolStore.origin(activity);
    if (url == null || !Origins.sameOrigin(origin, url)) return; // our origin only

    // An installer is opened in the browser instead of being saved to Downloads.
    String path = url.split("\\?")[0];
    if (APK.equals(mimeType) || path.endsWith(".apk")) {
      openInBrowser(activity, url);
      return;
    }

    // The file name comes from Content-Disposition when present, otherwise from the URL and MIME
    // type.
    String name = URLUtil.guessFileName(url, contentDisposition, mimeType);

    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
        .setTitle(name)
        .setMimeType(mimeType)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .addRequestHeader("User-Agent", userAgent);

    // Forward any cookie the WebView knows about so a cookie-based session
    // still works.
    String cookie = CookieManager.getInstance().getCookie(url);
    if (cookie != null) req.addRequestHeader("Cookie", cookie);

    // Below Android 10 no destination is set, so DownloadManager picks its default location.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Public Downloads; older versions use the default location.
      req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Garbevia/" + name);
    }

    try {
      DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
      dm.enqueue(req);
      Toast.makeText(activity, "دانلود «" + name + "» شروع شد", Toast.LENGTH_SHORT).show();
    } catch (RuntimeException failed) {
      // enqueue can throw, for example on a URL scheme it does not accept. The browser fallback
      // still sees only same-origin URLs, because of the check above.
      openInBrowser(activity, url);
    }
  }

  /** Last resort — open the URL in a browser. Only ever called for our own origin. */
  private static void openInBrowser(Context c, String url) {
    try {
      c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(c, "مرورگری برای باز کردن این پیوند پیدا نشد", Toast.LENGTH_LONG).show();
    }
  }

}
