package ir.garbevia.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session recordings, saved on the phone so they can be watched offline.
 * <p>
 * Android's {@link DownloadManager} moves the bytes and shows the progress in
 * the notification tray.
 * <p>
 * Files live under {@code getExternalFilesDir}, which needs no storage
 * permission and is removed when the app is uninstalled.
 */
public final class Downloads {
  private static final String PREFS = "garbevia_downloads";
  private static final String DIR = "recordings";

  private Downloads() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Everything we know about: session key → metadata + the download id. */
  private static JSONObject all(Context c) {
    // Unreadable JSON is treated as empty. The next save then overwrites every stored record.
    try { return new JSONObject(prefs(c).getString("items", "{}")); }
    catch (JSONException e) { return new JSONObject(); }
  }

  private static void save(Context c, JSONObject json) {
    prefs(c).edit().putString("items", json.toString()).apply();
  }

  /** Reduce a session key to something safe to use as a file name. The key comes
   *  from the site, so it is never trusted into a path as-is. */
  private static String safeKey(String key) {
    if (key == null) return "";
    // Keeps only ASCII letters, digits, '_' and '-', e.g. "a/../b c" becomes "abc". A key with no
    // such characters becomes empty, which start rejects and delete ignores.
    return key.replaceAll("[^a-zA-Z0-9_-]", "");
  }

  /**
   * Start downloading a recording. Asking again while a download exists and
   * has not failed does not queue a second copy.
   *
   * @return "started", "exists" (already downloaded or in progress), or "error"
   */
  public static synchronized String start(Context c, String url, String key, String title,
                                          String subtitle, String kind) {
    String safe = safeKey(key);
    if (safe.isEmpty() || url == null) return "error";

    JSONObject items = all(c);
    JSONObject existing = items.optJSONObject(safe);
    // A failed entry may be started again, and its record is replaced below.
    if (existing != null && !"failed".equals(status(c, existing))) return "exists";

    String ext = "audio".equals(kind) ? ".m4a" : ".mp4";
    File dir = c.getExternalFilesDir(DIR);
    // getExternalFilesDir returns null when shared storage is not available.
    if (dir == null) return "error"; // no external storage to save into
    File dest = new File(dir, safe + ext);
    // Removes whatever is left from an earlier attempt before the same name is requested again.
    if (dest.exists()) dest.delete();

    DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request req;
    try { req = new DownloadManager.Request(Uri.parse(url)); }
    catch (IllegalArgumentException e) { return "error"; } // it takes only http and https URLs
    req.setTitle(title)
        .setDescription(subtitle)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedOverMetered(true)   // the user tapped save; making them wait for WiFi serves nobody
        .setAllowedOverRoaming(true)
        .setDestinationInExternalFilesDir(c, DIR, safe + ext);
    long id = dm.enqueue(req);

    try {
      items.put(safe, new JSONObject()
          .put("key", safe)
          .put("title", title)
          .put("subtitle", subtitle)
          .put("kind", kind)
          .put("path", dest.getAbsolutePath())
          .put("downloadId", id)
          .put("school", SchoolStore.origin(c))
          .put("addedAt", System.currentTimeMillis()));
    } catch (JSONException e) { return "error"; }
    save(c, items);
    return "started";
  }

  /** Ask the system where a download stands; if it can't tell, judge by the
   *  file on disk. */
  private static String status(Context c, JSONObject entry) {
    File f = new File(entry.optString("path"));
    DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
    // An entry without an id queries id 0.
    try (Cursor cur = dm.query(new DownloadManager.Query().setFilterById(entry.optLong("downloadId")))) {
      if (cur != null && cur.moveToFirst()) {
        int s = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        if (s == DownloadManager.STATUS_SUCCESSFUL) return "done";
        if (s == DownloadManager.STATUS_FAILED) return "failed";
        return "running";
      }
    } catch (Exception ignored) {}
    // The system no longer knows the job but the file may still be there.
    return (f.exists() && f.length() > 0) ? "done" : "failed";
  }

  private static int progress(Context c, JSONObject entry) {
    DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
    try (Cursor cur = dm.query(new DownloadManager.Query().setFilterById(entry.optLong("downloadId")))) {
      if (cur != null && cur.moveToFirst()) {
        long got = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        // For example, 3,500,000 of 10,000,000 bytes gives 35. An unknown total (not positive)
        // reports 0.
        return total > 0 ? (int) (got * 100 / total) : 0;
      }
    } catch (Exception ignored) {}
    return 0;
  }

  /** Everything we have, newest first, with live state. */
  public static synchronized JSONArray list(Context c) {
    JSONObject items = all(c);
    JSONArray out = new JSONArray();
    List<JSONObject> entries = new ArrayList<>();
    Iterator<String> keys = items.keys();
    while (keys.hasNext()) {
      JSONObject e = items.optJSONObject(keys.next());
      if (e == null) continue;
      try {
        String status = status(c, e);
        File f = new File(e.optString("path"));
        // Status, progress and size are computed on every call and are never saved.
        e.put("status", status);
        e.put("progress", "done".equals(status) ? 100 : progress(c, e));
        e.put("size", f.exists() ? f.length() : 0L);
      } catch (JSONException ignored) { continue; }
      entries.add(e);
    }
    // Newest first. An entry without addedAt counts as 0 and sorts last.
    entries.sort((a, b) -> Long.compare(b.optLong("addedAt"), a.optLong("addedAt")));
    for (JSONObject e : entries) out.put(e);
    return out;
  }

  /** Remove a recording and forget it. */
  public static synchronized void delete(Context c, String key) {
    String safe = safeKey(key);
    JSONObject items = all(c);
    JSONObject entry = items.optJSONObject(safe);
    if (entry == null) return;
    DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
    try { dm.remove(entry.optLong("downloadId")); } catch (Exception ignored) {}
    // The file is deleted here as well, to cover a job the system has already forgotten.
    new File(entry.optString("path")).delete();
    items.remove(safe);
    save(c, items);
  }
}
