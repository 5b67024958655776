/*
 * Writes a session token as its bytes in EncodedDataCodec's byte array encoding, and reads those
 * bytes back into a SessionTokenImpl, whatever implementation was written.
 */
package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionToken}.
 */
@Immutable
public final class SessionTokenSerialiser extends AbstractSerialiser<SessionToken> {

    @Override
    public void write(OutputStream out, SessionToken token) throws IOException {
        // For a SessionTokenImpl, getBytes returns a copy, so the token's own array is never
        // handed to the stream.
        EncodedDataCodec.writeByteArray(out, token.getBytes());
    }

    @Override
    protected SessionToken readUnchecked(InputStream in) throws IOException {
        // The constructor copies the array that was read; the result equals any SessionTokenImpl
        // with the same bytes.
        return new SessionTokenImpl(EncodedDataCodec.readByteArray(in));
    }
}
