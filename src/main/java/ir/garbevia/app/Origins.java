package ir.garbevia.app;

import java.net.URI;
import java.util.Locale;

public final class Origins {
    private Origins() {}

    // Canonical "scheme://host[:port]" with default ports dropped (:443 / :80),
    // so two spellings of the same origin compare equal. null = not web.
    public static String normalize(String input) {
        if (input == null) return null;
        // Trim outer whitespace, turn the Persian joiner (ZWNJ) into a space and
        // trim again. Scheme-less hostnames such as example.ir are treated as https.
        String raw = input.trim().replace('\u200C', ' ').trim();
        if (raw.isEmpty()) return null;
        if (!raw.contains("://")) raw = "https://" + raw;
        try {
            URI u = new URI(raw);
            String scheme = u.getScheme() == null
                ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost();
            if (!(scheme.equals("https") || scheme.equals("http"))) return null; // blocks javascript:/file:
            // Single-label hosts such as intranet names are rejected; only dotted names or
            // localhost count as web origins.
            if (host == null || host.isEmpty() || !(host.contains(".") || host.equals("localhost"))) return null;
            host = host.toLowerCase(Locale.ROOT);
            int port = u.getPort();
            boolean defaultPort = port == -1
                || (scheme.equals("https") && port == 443)
                || (scheme.equals("http") && port == 80);
            return scheme + "://" + host + (defaultPort ? "" : ":" + port);
        } catch (Exception e) {
            return null;  // malformed URL
        }
    }

    // True only when raw normalizes to exactly the given base origin.
    public static boolean sameOrigin(String baseOrigin, String raw) {
        if (baseOrigin == null || raw == null) return false;
        String candidate = normalize(raw);
        // Require an explicit scheme: a scheme-less hostname would otherwise
        // match the base origin only via normalize()'s https default.
        return candidate != null && raw.contains("://") && candidate.equals(baseOrigin);
    }

    /**
     * Unlike normalize(), keeps the case and any explicit port, even a default one; null input or
     * a parse failure gives null.
     */
    public static String host(String raw) {
        try {
            URI u = new URI(raw);
            return u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
        } catch (Exception e) { return null; }
    }
}
