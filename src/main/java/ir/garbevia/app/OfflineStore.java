package ir.garbevia.app;

import android.content.Context;

/**
 * The one snapshot of the school, as the raw JSON the school served. It is
 * opaque to the shell and the plugin: the page is the only place that
 * interprets it.
 */
public final class OfflineStore {

    private static final String PREFS = "garbevia_offline";

    private OfflineStore() {}

    /**
     * apply() writes to disk asynchronously, but a load right after still sees the new value.
     */
    public static void save(Context c, String json) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("snap", json).apply();
    }

    /** Raw snapshot body, or null when none was ever stored. */
    public static String load(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("snap", null);
    }

    /** Erases the stored snapshot, e.g. on logout or school reset. */
    public static void clear(Context c) {
        // Clears the whole file; "snap" is its only key.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
