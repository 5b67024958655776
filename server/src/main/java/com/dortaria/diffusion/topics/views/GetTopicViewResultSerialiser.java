/*
 * Encodes a view lookup result as a presence flag, followed by the view when there is one. The
 * view itself is encoded by the TopicViewSerialiser passed in.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetTopicViewResult}: whether there is such a view, then the view.
 */
@Immutable
@CommandSerialiser(spec = "get-topic-view-result", valueType = GetTopicViewResult.class)
public final class GetTopicViewResultSerialiser extends AbstractSerialiser<GetTopicViewResult> {

    private final TopicViewSerialiser topicViewSerialiser;

    /**
     * Constructor.
     *
     * @param topicViewSerialiser the serialiser it delegates to
     */
    public GetTopicViewResultSerialiser(TopicViewSerialiser topicViewSerialiser) {
        this.topicViewSerialiser = topicViewSerialiser;
    }

    @Override
    public void write(OutputStream out, GetTopicViewResult value) throws IOException {
        // Nothing follows a false flag, so a missing view takes up only the flag on the wire.
        EncodedDataCodec.writeBoolean(out, value.getView() != null);
        if (value.getView() != null) {
            topicViewSerialiser.write(out, value.getView());
        }
    }

    @Override
    protected GetTopicViewResult readUnchecked(InputStream in) throws IOException {
        // A false flag decodes to the shared NO_SUCH_VIEW constant rather than to a new instance.
        // A true flag reads exactly one view.
        return EncodedDataCodec.readBoolean(in) ?
            new GetTopicViewResult(topicViewSerialiser.read(in)) : GetTopicViewResult.NO_SUCH_VIEW;
    }
}
