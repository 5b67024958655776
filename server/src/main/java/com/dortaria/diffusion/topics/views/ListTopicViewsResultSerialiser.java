/*
 * Encodes the server's topic views as a single collection. Each element is written and read by the
 * TopicViewSerialiser passed in.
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
 * The wire encoding of {@link ListTopicViewsResult}: the views.
 */
@Immutable
@CommandSerialiser(spec = "list-topic-views-result", valueType = ListTopicViewsResult.class)
public final class ListTopicViewsResultSerialiser extends AbstractSerialiser<ListTopicViewsResult> {

    private final TopicViewSerialiser topicViewSerialiser;

    /**
     * Constructor.
     *
     * @param topicViewSerialiser the serialiser it delegates to
     */
    public ListTopicViewsResultSerialiser(TopicViewSerialiser topicViewSerialiser) {
        this.topicViewSerialiser = topicViewSerialiser;
    }

    @Override
    public void write(OutputStream out, ListTopicViewsResult value) throws IOException {
        // writeCollection here and readList in readUnchecked must use the same element serialiser,
        // or the two sides will not agree on how each view is encoded.
        EncodedDataCodec.writeCollection(out, topicViewSerialiser, value.getViews());
    }

    @Override
    protected ListTopicViewsResult readUnchecked(InputStream in) throws IOException {
        // The result's constructor copies the list with List.copyOf, so the views come back as an
        // unmodifiable list, and a null element would be rejected there.
        return new ListTopicViewsResult(EncodedDataCodec.readList(in, topicViewSerialiser));
    }
}
