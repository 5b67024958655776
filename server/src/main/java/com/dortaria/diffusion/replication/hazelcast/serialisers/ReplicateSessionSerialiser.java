/*
 * Serialises ReplicateSession as nothing but its session data, delegating both directions to
 * SessionDataSerialiser on the same stream with no framing of its own.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.hazelcast.serialisers.SessionDataSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ReplicateSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ReplicateSession}.
 */
@Immutable
public final class ReplicateSessionSerialiser extends AbstractSerialiser<ReplicateSession> {

    private final SessionDataSerialiser sessionDataSerialiser;

    /**
     * Constructor.
     *
     * @param sessionDataSerialiser the serialiser of the session data
     */
    public ReplicateSessionSerialiser(SessionDataSerialiser sessionDataSerialiser) {
        this.sessionDataSerialiser = sessionDataSerialiser;
    }

    @Override
    public void write(OutputStream out, ReplicateSession value) throws IOException {
        // No type tag or length is added: the bytes are exactly those of the session data.
        sessionDataSerialiser.write(out, value.getSessionData());
    }

    @Override
    protected ReplicateSession readUnchecked(InputStream in) throws IOException {
        // ReplicateSession's constructor requires non-null data, so a null from read throws
        // NullPointerException.
        return new ReplicateSession(sessionDataSerialiser.read(in));
    }
}
