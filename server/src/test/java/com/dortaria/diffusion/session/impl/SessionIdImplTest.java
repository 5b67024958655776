/*
 * Round-trips session ids through their string form and checks which strings parsing refuses.
 */
package com.dortaria.diffusion.session.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Session ids in their string form, as clients and the REST and control services give them.
 */
class SessionIdImplTest {

    @Test
    void stringFormParsesBackToTheSameId() {
        final SessionIdImpl id = new SessionIdImpl(0x1234abcdL, 42);
        // Each half is written as 16 lower-case hex digits, zero-padded: 0x1234abcd, then 42 as
        // 2a.
        assertEquals("000000001234abcd-000000000000002a", id.toString());
        assertEquals(id, SessionIdImpl.parseString(id.toString()));

        // All-ones and the sign bit alone round-trip, so each half is read as its full 64 bits.
        final SessionIdImpl negative = new SessionIdImpl(-1L, Long.MIN_VALUE);
        assertEquals(negative, SessionIdImpl.parseString(negative.toString()));
        // Parsing accepts short and upper-case hex.
        assertEquals(new SessionIdImpl(0xAB, 0xCD), SessionIdImpl.parseString("ab-CD"));
    }

    @Test
    void textThatIsNoSessionIdIsRefused() {
        // Null, empty, a missing half, non-hex digits, a third part and 17 digits, beyond 64 bits,
        // all throw IllegalArgumentException.
        for (String s : new String[] {null, "", "ab", "-ab", "ab-", "xy-01", "ab-01-02", "11111111111111111-1"}) {
            assertThrows(IllegalArgumentException.class, () -> SessionIdImpl.parseString(s), s);
        }
    }
}
