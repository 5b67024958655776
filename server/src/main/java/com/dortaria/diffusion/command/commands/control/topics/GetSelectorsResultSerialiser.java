/*
 * Converts a GetSelectorsResult to and from bytes. write hands the scope map to
 * EncodedDataCodec.writeMap, using writeString for each key and writeCollection of writeSelection
 * for each value. readUnchecked rebuilds the map by hand, reading a count and then each scope name
 * with its list of selections through readSelection, so the two sides must agree field for field.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link GetSelectorsResult}: the number of scopes, then for each scope
 * its name and its selections, each a type byte and an expression.
 */
@Immutable
@CommandSerialiser(spec = "get-selectors-result", valueType = GetSelectorsResult.class)
public final class GetSelectorsResultSerialiser extends AbstractSerialiser<GetSelectorsResult> {

    /**
     * Cached once so that each decoded selection indexes this array instead of calling values(),
     * which allocates a new array on every call.
     */
    private static final TopicSelection.Type[] TYPES = TopicSelection.Type.values();

    @Override
    public void write(OutputStream out, GetSelectorsResult value) throws IOException {
        EncodedDataCodec.writeMap(
            out,
            EncodedDataCodec::writeString,
            (o, selections) -> EncodedDataCodec.writeCollection(o, GetSelectorsResultSerialiser::writeSelection, selections),
            value.getSelections());
    }

    @Override
    protected GetSelectorsResult readUnchecked(InputStream in) throws IOException {
        // The hand-written read must match the layout writeMap produces: an Int32 count, then that
        // many key and value pairs.
        final int scopes = EncodedDataCodec.readInt32(in);
        final Map<String, List<StringTopicSelection>> selections = new HashMap<>();
        for (int i = 0; i < scopes; ++i) {
            final String scope = EncodedDataCodec.readString(in);
            // A HashMap keeps no scope order, and a repeated scope name would replace the list
            // stored for the earlier entry.
            selections.put(scope, EncodedDataCodec.readList(in, GetSelectorsResultSerialiser::readSelection));
        }
        return new GetSelectorsResult(selections);
    }

    private static void writeSelection(OutputStream out, StringTopicSelection selection) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) selection.getType().ordinal());
        EncodedDataCodec.writeString(out, selection.getSelectorExpression());
    }

    private static StringTopicSelection readSelection(InputStream in) throws IOException {
        // Reads the type byte before the expression, even though the constructor takes the
        // expression first, to match the order writeSelection writes them.
        final TopicSelection.Type type = TYPES[EncodedDataCodec.readByte(in)];
        return new StringTopicSelection(EncodedDataCodec.readString(in), type);
    }
}
