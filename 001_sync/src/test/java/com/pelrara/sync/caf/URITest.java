/*
 * Exercises the package's own URI class rather than java.net.URI: parsing and decoding of a
 * database URL, equality, lookup of the table key along a path, and checks of host names and
 * addresses.
 */
package com.pelrara.sync.caf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Database URIs: parts, the decoded database path, and the token table lookup along the path.
 */
class URITest
{
    @Test
    void parsesAndDecodesTheDatabasePath() throws Exception
    {
        // the path as BackEndManager builds it with URLEncoder
        URI uri = new URI("http://Mail.Example.com:8080/mail%5Cjohn+doe.nsf");

        assertEquals("http", uri.getScheme());
        assertEquals(8080, uri.getPort());
        // %5C decodes to a backslash and + to a space, undoing URLEncoder's form encoding.
        assertEquals("/mail\\john doe.nsf", uri.getPath());
        // Equal although the scheme and host differ in letter case.
        assertEquals(new URI("HTTP://mail.example.com:8080/mail%5Cjohn+doe.nsf"), uri);
        // Without a scheme the text is rejected.
        assertThrows(MalformedURIException.class, () -> new URI("mail/john.nsf"));
    }

    @Test
    void findsTheTableEntryAlongThePath() throws Exception
    {
        Map<URI, String> table = new HashMap<URI, String>();
        table.put(new URI("http://localhost/mail/john.nsf"), "token");

        // The key is found for a deeper path under john.nsf; a path with no key along it gives
        // null.
        assertEquals(new URI("http://localhost/mail/john.nsf"), URI.findInPath(new URI("http://localhost/mail/john.nsf/Inbox/Sub"), table));
        assertNull(URI.findInPath(new URI("http://localhost/mail/jane.nsf"), table));
    }

    @Test
    void checksHostNamesAndAddresses()
    {
        assertTrue(URI.isWellFormedAddress("mail.example.com"));
        assertTrue(URI.isWellFormedAddress("10.0.0.1"));
        // 256 is outside the 0 to 255 range of an address part.
        assertFalse(URI.isWellFormedAddress("10.0.0.256"));
        assertFalse(URI.isWellFormedAddress("mail..example.com"));
        assertFalse(URI.isWellFormedAddress("CN=mail/O=Example"));
    }
}
