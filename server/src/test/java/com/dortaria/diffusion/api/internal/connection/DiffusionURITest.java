/*
 * Checks that DiffusionURI.parse normalises server URLs and rejects malformed ones.
 */
package com.dortaria.diffusion.api.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * {@link DiffusionURI#parse}.
 */
class DiffusionURITest {

    @Test
    void parsesServerUrls() {
        // The scheme is lowercased, and the missing port and path become 443 and /diffusion.
        assertEquals("wss://example.com:443/diffusion", DiffusionURI.parse("WSS://example.com").toString());
        assertEquals("http://localhost:8080/a/b", DiffusionURI.parse("http://localhost:8080/a/b").toString());

        // Rejected: an unsupported scheme, a missing host, and a host containing a space.
        assertThrows(IllegalArgumentException.class, () -> DiffusionURI.parse("ftp://example.com"));
        assertThrows(IllegalArgumentException.class, () -> DiffusionURI.parse("ws:///path"));
        assertThrows(IllegalArgumentException.class, () -> DiffusionURI.parse("ws://bad host"));
    }
}
