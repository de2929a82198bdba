/*
 * Plain JUnit tests, without Robolectric, of Origins and Persian, the string rules the other tests
 * rely on; each asserts exact outputs for sample inputs.
 */
package ir.garbevia.app;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: what counts as the school's origin, and Persian digits. */
public class RulesTest {

    @Test
    public void normalizeGivesOneSpellingOfAWebOrigin() {
        // Scheme and host are lowercased, the default port 443 and any path or query are dropped,
        // and surrounding spaces are trimmed.
        assertEquals("https://school.example.ir", Origins.normalize(" HTTPS://School.Example.IR:443/a?b "));
        // A leading zero-width non-joiner (U+200C) is stripped, and a missing scheme becomes
        // https.
        assertEquals("https://school.example.ir", Origins.normalize("\u200Cschool.example.ir"));
        assertEquals("http://school.example.ir", Origins.normalize("http://school.example.ir:80"));
        assertEquals("http://localhost:8080", Origins.normalize("http://localhost:8080/x"));
        // A non-default port is kept, even one that is the default for another scheme.
        assertEquals("https://school.example.ir:80", Origins.normalize("https://school.example.ir:80"));
        // null, blank input, non-web schemes, a single-label host and a host with a space all give
        // null.
        for (String bad : new String[]{ null, " ", "javascript:alert(1)", "file:///sdcard/a.html",
                "ftp://school.example.ir", "https://intranet/", "https://exa mple.ir" }) {
            assertNull(bad, Origins.normalize(bad));
        }
    }

    @Test
    public void sameOriginNeedsTheSchemeHostAndPort() {
        String school = "https://school.example.ir";
        // Case and the default port do not stop a match.
        assertTrue(Origins.sameOrigin(school, "https://School.example.ir:443/class/5"));
        // A URL without a scheme does not match, although normalize accepts a bare host.
        assertFalse(Origins.sameOrigin(school, "school.example.ir/class/5"));
        assertFalse(Origins.sameOrigin(school, "http://school.example.ir/"));
        assertFalse(Origins.sameOrigin(school, "https://school.example.ir:8443/"));
        // A host that only begins with the school's host does not match.
        assertFalse(Origins.sameOrigin(school, "https://school.example.ir.evil.com/"));
        assertFalse(Origins.sameOrigin(null, "https://school.example.ir/"));
        assertFalse(Origins.sameOrigin(school, null));
    }

    @Test
    public void hostKeepsTheSpellingAndAnyPort() {
        assertEquals("school.example.ir", Origins.host("https://school.example.ir"));
        // host keeps any non-default port.
        assertEquals("localhost:8080", Origins.host("http://localhost:8080"));
        assertNull(Origins.host(null));
    }

    @Test
    public void persianDigits() {
        assertEquals("۱۲۰", Persian.digits(120));
        // The minus sign stays ASCII; only the digits change.
        assertEquals("-۳۰۵", Persian.digits(-305));
    }
}
