package com.dortaria.diffusion.clients.token.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.clients.token.SessionToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Session tokens, as generated, given to a client as text and sent in binary messages.
 */
class SessionTokenImplTest {

    @Test
    void generatedTokenSurvivesItsExternalAndBinaryForms() throws Exception {
        final SessionToken token = new SessionTokenGeneratorImpl().next();

        final String external = token.toExternalString();
        assertTrue(external.matches("[A-Za-z0-9_-]+"), external);
        assertEquals(token, SessionTokenImpl.fromExternalString(external));

        final SessionTokenSerialiser serialiser = new SessionTokenSerialiser();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, token);
        assertEquals(token, serialiser.read(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    void externalFormIsUrlSafeAndTextThatIsNoTokenIsRefused() {
        final byte[] bytes = {(byte) 0xFB, (byte) 0xFF, (byte) 0xBF};
        final SessionToken token = new SessionTokenImpl(bytes);

        assertEquals("-_-_", token.toExternalString());
        assertArrayEquals(bytes, SessionTokenImpl.fromExternalString("-_-_").getBytes());
        assertThrows(IllegalArgumentException.class, () -> SessionTokenImpl.fromExternalString("+/+/"));
    }
}
