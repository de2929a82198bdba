/*
 * Keeps the chosen school's origin and display name in a private SharedPreferences file, plus a
 * "next" URL that is handed out once and then dropped.
 */
package ir.garbevia.app;

import android.content.Context;
import android.content.SharedPreferences;

// Persists the chosen school's origin and name, plus a one-shot "next" URL.
public final class SchoolStore {
    private static final String PREFS = "garbevia_school";
    private SchoolStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null means no school is saved; Origins.sameOrigin then returns false for every URL.
     */
    public static String origin(Context c) { return prefs(c).getString("origin", null); }

    public static String name(Context c) { return prefs(c).getString("name", ""); }

    public static void save(Context c, String origin, String name) {
        // A null name is stored as "", the same default name() returns.
        prefs(c).edit().putString("origin", origin).putString("name", name == null ? "" : name).apply();
    }

    /**
     * Wipes origin, name and any pending next URL together.
     */
    public static void clear(Context c) { prefs(c).edit().clear().apply(); }

    public static void setNext(Context c, String next) {
        prefs(c).edit().putString("next", next).apply();
    }

    // Returns the stored "next" value and removes it.
    public static String takeNext(Context c) {
        String next = prefs(c).getString("next", null);
        // Removal happens after the read, so a second call returns null.
        prefs(c).edit().remove("next").apply();
        return next;
    }
}
