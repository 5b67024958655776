/*
 * Converts a session takeover result to and from a stream. The only data written is the collection
 * of conflicting sessions, each encoded with the session ID serialiser. Reading decodes the same
 * collection back as a list, so write and read must stay symmetric.
 */
package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MQTTSessionTakeOverResult} s.
 *
 */
@Immutable
@CommandSerialiser(
    spec="mqtt-session-takeover-result",
    valueType=MQTTSessionTakeOverResult.class)
public final class MQTTSessionTakeOverResultSerialiser extends AbstractSerialiser<MQTTSessionTakeOverResult> {
    /**
     * Encodes each conflicting session. It is supplied by the constructor and shared by write and
     * read, so both sides use the same per-element format.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *     the session ID serialiser.
     */
    public MQTTSessionTakeOverResultSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super();

        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MQTTSessionTakeOverResult value) throws IOException {
        EncodedDataCodec.writeCollection(out, sessionIdSerialiser, value.getConflictingSessions());
    }

    @Override
    protected MQTTSessionTakeOverResult readUnchecked(InputStream in) throws IOException {
        // Reads back exactly what write produced: a collection encoded element by element with the
        // same serialiser, rebuilt as a list inside a new result.
        return new MQTTSessionTakeOverResult(EncodedDataCodec.readList(in, sessionIdSerialiser));
    }
}
