package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplySelectionEvent;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ApplySelectionEvent}.
 */
@Immutable
public final class ApplySelectionEventSerialiser
    extends AbstractSerialiser<ApplySelectionEvent> {

    private final ServerTopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param parser parses the selector expressions
     */
    public ApplySelectionEventSerialiser(ServerTopicSelectorParser parser) {
        this.parser = parser;
    }

    /**
     * The wire form is the scope, the selector expression and a deselect flag, so this read must
     * stay the mirror of write below.
     */
    @Override
    protected ApplySelectionEvent readUnchecked(InputStream in) throws IOException {
        final String scope = EncodedDataCodec.readString(in);
        return new ApplySelectionEvent(
            scope,
            parser.parse(EncodedDataCodec.readString(in)),
            EncodedDataCodec.readBoolean(in) ? TopicSelection.Type.DESELECT : TopicSelection.Type.SELECT);
    }

    @Override
    public void write(OutputStream out, ApplySelectionEvent value) throws IOException {
        EncodedDataCodec.writeString(out, value.getScope());
        EncodedDataCodec.writeString(out, value.getSelector().getExpression());
        EncodedDataCodec.writeBoolean(out, value.getType() == TopicSelection.Type.DESELECT);
    }
}
