/*
 * Writes a topic selection event as its selector expression followed by one byte holding the
 * selection type's ordinal. It reads the event back by parsing the expression again, so the
 * selector is rebuilt rather than stored.
 */
package com.dortaria.diffusion.hazelcast.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selections.TopicSelectionEvent;
import com.dortaria.diffusion.topics.selections.TopicSelectionType;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSelectionEvent}: the selector expression, then
 * the selection type.
 */
@Immutable
public final class TopicSelectionEventSerialiser extends AbstractSerialiser<TopicSelectionEvent> {

    /**
     * Cached once because values() returns a new array on every call. The index into it is the
     * ordinal written to the stream, so reordering the enum constants changes what stored bytes
     * mean.
     */
    private static final TopicSelectionType[] TYPES = TopicSelectionType.values();

    private final ServerTopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param parser parses the selector expressions
     */
    public TopicSelectionEventSerialiser(ServerTopicSelectorParser parser) {
        this.parser = parser;
    }

    @Override
    public void write(OutputStream out, TopicSelectionEvent value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSelector().getExpression());
        EncodedDataCodec.writeByte(out, (byte) value.getSelectionType().ordinal());
    }

    @Override
    protected TopicSelectionEvent readUnchecked(InputStream in) throws IOException {
        final String expression = EncodedDataCodec.readString(in);
        final int type = EncodedDataCodec.readByte(in);
        // Rejects a byte outside the ordinal range, so corrupt input fails with an IOException
        // rather than an array index error.
        if (type < 0 || type >= TYPES.length) {
            throw new IOException("Invalid topic selection type " + type);
        }
        return new TopicSelectionEvent(parser.parse(expression), TYPES[type]);
    }
}
