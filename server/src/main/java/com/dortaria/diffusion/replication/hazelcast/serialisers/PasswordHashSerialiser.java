/*
 * Writes a PasswordHash as its string form and reads it back by having the password schemes parse
 * that string. Reading is the inverse of writing only if parsePassword accepts every string that
 * asString produces.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PasswordHash}: its string form, parsed by the
 * password schemes when read.
 */
@Immutable
public final class PasswordHashSerialiser extends AbstractSerialiser<PasswordHash> {

    /**
     * Used only when reading; writing needs nothing but the hash itself.
     */
    private final PasswordSchemes passwordSchemes;

    /**
     * Constructor.
     *
     * @param passwordSchemes parses password hashes
     */
    public PasswordHashSerialiser(PasswordSchemes passwordSchemes) {
        this.passwordSchemes = passwordSchemes;
    }

    @Override
    public void write(OutputStream out, PasswordHash value) throws IOException {
        // The whole hash, scheme included as asString renders it, travels as one encoded string.
        EncodedDataCodec.writeString(out, value.asString());
    }

    @Override
    protected PasswordHash readUnchecked(InputStream in) throws IOException {
        // Which scheme the result belongs to is decided by the parser from the string.
        return passwordSchemes.parsePassword(EncodedDataCodec.readString(in));
    }
}
