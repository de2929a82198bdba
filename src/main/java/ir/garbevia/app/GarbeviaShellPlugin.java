package ir.garbevia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the school page needs from the shell.
 */
@CapacitorPlugin(name = "GarbeviaShell")
public class GarbeviaShellPlugin extends Plugin {

    @PluginMethod
    public void getSchool(PluginCall call) {
        JSObject out = new JSObject();
        out.put("origin", SchoolStore.origin(getContext()));
        out.put("name", SchoolStore.name(getContext()));
        // The pending target stored by setNext is handed to the page here.
        out.put("next", SchoolStore.takeNext(getContext()));
        out.put("version", BuildConfig.VERSION_NAME);
        call.resolve(out);
    }

    /** Bind the shell to a school, or switch to another one. */
    @PluginMethod
    public void setSchool(PluginCall call) {
        // A null result means the input could not be turned into an origin, and nothing is saved.
        String origin = Origins.normalize(call.getString("origin"));
        if (origin == null) {
            call.reject("نشانی مدرسه درست نیست.");
            return;
        }
        String next = call.getString("next");
        SchoolStore.save(getContext(), origin, call.getString("name", ""));
        // A next URL on another origin is dropped, so the first page after the switch stays inside
        // the new school.
        if (next != null && Origins.sameOrigin(origin, next)) {
            SchoolStore.setNext(getContext(), next);
        }
        // Resolved first, because recreating the activity tears down the bridge the reply travels
        // through.
        call.resolve();
        ((MainActivity) getActivity()).restartShell();
    }

    // --- downloads ----------------------------------------------------------

    @PluginMethod
    public void listDownloads(PluginCall call) {
        JSObject out = new JSObject();
        out.put("items", Downloads.list(getContext()));
        out.put("school", SchoolStore.origin(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void deleteDownload(PluginCall call) {
        Downloads.delete(getContext(), call.getString("key"));
        call.resolve();
    }

    // --- offline snapshot -------------------------------------------------

    /**
     * The background worker fetches the school's offline snapshot and stores
     * it in OfflineStore; the page reads it back to decide what to show
     * without network. The origin is recorded at save time, so switching
     * schools can never replay another school's data.
     */
    @PluginMethod
    public void getOffline(PluginCall call) {
        JSObject out = new JSObject();
        String raw = OfflineStore.load(getContext());
        String origin = SchoolStore.origin(getContext());
        if (raw != null) {
            try {
                JSONObject snapshot = new JSONObject(raw);
                // With no school, or with a snapshot stamped for another origin, out stays empty
                // and the page sees no data.
                if (origin != null && origin.equals(snapshot.optString("origin"))) {
                    out.put("data", JSObject.fromJSONObject(snapshot));
                }
            } catch (JSONException ignored) {
                // A corrupted blob must not survive to the next launch.
                OfflineStore.clear(getContext());
            }
        }
        call.resolve(out);
    }

    /** Forget the school, its alarms and its offline data, then restart the shell. */
    @PluginMethod
    public void resetSchool(PluginCall call) {
        ClassAlarms.stop(getContext());
        OfflineStore.clear(getContext());
        SchoolStore.clear(getContext());
        call.resolve();
        ((MainActivity) getActivity()).restartShell();
    }
}
