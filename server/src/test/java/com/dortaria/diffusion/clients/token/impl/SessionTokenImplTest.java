/*
 * Checks that a generated session token comes back equal from its external text form and from its
 * binary serialised form, and that the text uses the URL-safe Base64 alphabet.
 */
package com.dortaria.diffusion.clients.token.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.clients.token.SessionToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Session tokens, as generated, given to a client as URL-safe text and sent in binary messages.
 */
class SessionTokenImplTest {

    @Test
    void generatedTokenSurvivesItsExternalAndBinaryForms() throws Exception {
        final SessionToken token = new SessionTokenGeneratorImpl().next();
        assertEquals(token, SessionTokenImpl.fromExternalString(token.toExternalString()));

        final SessionTokenSerialiser serialiser = new SessionTokenSerialiser();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, token);
        assertEquals(token, serialiser.read(new ByteArrayInputStream(out.toByteArray())));

        // These three bytes split into the six-bit groups 62, 63, 62, 63, which URL-safe Base64
        // writes as - and _; the standard alphabet's + and / are refused.
        final SessionToken high = new SessionTokenImpl(new byte[] {(byte) 0xFB, (byte) 0xFF, (byte) 0xBF});
        assertEquals("-_-_", high.toExternalString());
        assertEquals(high, SessionTokenImpl.fromExternalString("-_-_"));
        assertThrows(IllegalArgumentException.class, () -> SessionTokenImpl.fromExternalString("+/+/"));
    }
}
