// Stand-in for the school's server, which can't be had here: it serves the two feeds that
// NotifyWorker reads, from a data file it is given, on a port of this machine.
//   {"session": "sid=abc", "notifications": [{"id": 1, "title": "", "body": "", "url": ""}],
//    "alarms": [epoch ms, ...], "offline": {...}}
// The file is read again on every request. Start: SchoolServer <port> <data file>
package ir.garbevia.app.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SchoolServer {
    /** The most notifications one answer carries; the rest are counted in "more". */
    static final int PAGE = 5;

    private final HttpServer server;
    private final Path data;

    public SchoolServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/notifications.json", this::notifications);
        server.createContext("/app/offline.json", this::offline);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SchoolServer s = new SchoolServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("school at " + s.origin());
    }

    public String origin() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void notifications(HttpExchange ex) throws IOException {
        JSONObject db = signedIn(ex);
        if (db == null) return;
        String query = ex.getRequestURI().getQuery();
        long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : -1;
        JSONArray all = db.optJSONArray("notifications");
        JSONArray page = new JSONArray();
        long latest = Math.max(after, 0);
        int newer = 0;
        // Newest first, as they stand in the file.
        for (int i = all == null ? 0 : all.length() - 1; i >= 0; i--) {
            JSONObject n = all.optJSONObject(i);
            long id = n.optLong("id");
            latest = Math.max(latest, id);
            if (id <= after) continue;
            if (newer++ < PAGE) page.put(n);
        }
        try {
            send(ex, 200, new JSONObject().put("items", page).put("more", Math.max(newer - PAGE, 0))
                .put("latest", latest).put("alarms", db.optJSONArray("alarms")));
        } catch (JSONException e) {
            send(ex, 500, null);
        }
    }

    private void offline(HttpExchange ex) throws IOException {
        JSONObject db = signedIn(ex);
        if (db != null) send(ex, 200, db.optJSONObject("offline"));
    }

    /** The data, or null once a 401 has been sent for a request without the session cookie. */
    private JSONObject signedIn(HttpExchange ex) throws IOException {
        JSONObject db;
        try {
            db = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, null);
            return null;
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !(";" + cookie.replace(" ", "") + ";").contains(";" + db.optString("session") + ";")) {
            send(ex, 401, null);
            return null;
        }
        return db;
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
