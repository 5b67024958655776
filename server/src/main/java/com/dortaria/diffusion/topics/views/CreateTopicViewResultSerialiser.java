/*
 * Encodes a topic view creation result as a boolean saying whether a view follows, then the view
 * if there is one, then the error list. readUnchecked reads the same fields in the same order. The
 * view and the errors are encoded by the two serialisers passed in, so a change to either of them
 * changes this wire format too.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link CreateTopicViewResult}: whether it holds a view, the view, then the
 * errors.
 */
@Immutable
@CommandSerialiser(spec = "create-topic-view-result", valueType = CreateTopicViewResult.class)
public final class CreateTopicViewResultSerialiser extends AbstractSerialiser<CreateTopicViewResult> {

    private final TopicViewSerialiser topicViewSerialiser;
    private final ErrorReportListSerialiser errorsSerialiser;

    /**
     * Constructor.
     *
     * @param topicViewSerialiser a serialiser it delegates to
     * @param errorsSerialiser a serialiser it delegates to
     */
    public CreateTopicViewResultSerialiser(
        TopicViewSerialiser topicViewSerialiser,
        ErrorReportListSerialiser errorsSerialiser) {
        this.topicViewSerialiser = topicViewSerialiser;
        this.errorsSerialiser = errorsSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateTopicViewResult value) throws IOException {
        // The flag is written even when there is no view, so that the reader can tell an absent
        // view from the start of the error list. A failed creation writes false and then only the
        // errors.
        EncodedDataCodec.writeBoolean(out, value.getView() != null);
        if (value.getView() != null) {
            topicViewSerialiser.write(out, value.getView());
        }
        // The errors are always written, even when the list is empty.
        errorsSerialiser.write(out, new ErrorReportList(value.getErrors()));
    }

    @Override
    protected CreateTopicViewResult readUnchecked(InputStream in) throws IOException {
        // The flag must be read before the view and the errors after it, in the order that write
        // uses. A false flag gives a result whose view is null.
        final TopicView view = EncodedDataCodec.readBoolean(in) ? topicViewSerialiser.read(in) : null;
        return new CreateTopicViewResult(view, errorsSerialiser.read(in).getErrors());
    }
}
