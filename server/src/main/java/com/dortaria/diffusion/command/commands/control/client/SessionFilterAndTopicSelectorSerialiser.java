package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionFilterAndTopicSelector}.
 */
@Immutable
@CommandSerialiser(spec = "session-filter-and-topic-selector", valueType = SessionFilterAndTopicSelector.class)
public final class SessionFilterAndTopicSelectorSerialiser extends AbstractSerialiser<SessionFilterAndTopicSelector> {

    @Override
    public void write(OutputStream out, SessionFilterAndTopicSelector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected SessionFilterAndTopicSelector readUnchecked(InputStream in) throws IOException {
        final String sessionFilter = EncodedDataCodec.readString(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        return new SessionFilterAndTopicSelector(sessionFilter, selectorExpression);
    }
}
