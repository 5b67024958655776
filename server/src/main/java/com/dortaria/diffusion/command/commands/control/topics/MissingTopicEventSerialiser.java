/*
 * Converts a MissingTopicEvent to and from bytes as four fields in a fixed order: the selector,
 * the session properties as a string map, the server names as a string list, and the server ids as
 * a collection of 64-bit integers. readUnchecked reads them back in that same order and passes
 * them to the constructor.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link MissingTopicEvent}.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-event", valueType = MissingTopicEvent.class)
public final class MissingTopicEventSerialiser extends AbstractSerialiser<MissingTopicEvent> {

    @Override
    public void write(OutputStream out, MissingTopicEvent value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSelector());
        EncodedDataCodec.writeStringMap(out, value.getSessionProperties());
        EncodedDataCodec.writeStrings(out, value.getServers());
        // Each id goes through writeInt64, so readUnchecked must read the list with readInt64 to
        // keep the element width in step.
        EncodedDataCodec.writeCollection(out, EncodedDataCodec::writeInt64, value.getServerIds());
    }

    @Override
    protected MissingTopicEvent readUnchecked(InputStream in) throws IOException {
        final String selector = EncodedDataCodec.readString(in);
        final Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(in);
        final List<String> servers = EncodedDataCodec.readStrings(in);
        final List<Long> serverIds = EncodedDataCodec.readList(in, EncodedDataCodec::readInt64);
        return new MissingTopicEvent(selector, sessionProperties, servers, serverIds);
    }
}
