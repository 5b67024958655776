/*
 * Encodes a filter-based property update as the filter string, the map of properties to overwrite
 * and the list of property names to remove, in that order. It decodes the same three fields in the
 * same order and holds no state.
 */
package com.dortaria.diffusion.command.commands.control.client;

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
 * The wire encoding of {@link SetSessionPropertiesFilterRequest}.
 */
@Immutable
@CommandSerialiser(spec = "set-session-properties-filter-request", valueType = SetSessionPropertiesFilterRequest.class)
public final class SetSessionPropertiesFilterRequestSerialiser extends AbstractSerialiser<SetSessionPropertiesFilterRequest> {

    @Override
    public void write(OutputStream out, SetSessionPropertiesFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeStringMap(out, value.getOverwriteProperties());
        EncodedDataCodec.writeStrings(out, value.getRemoveProperties());
    }

    @Override
    protected SetSessionPropertiesFilterRequest readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        final Map<String, String> overwriteProperties = EncodedDataCodec.readStringMap(in);
        // The names are passed on as the list the codec returns. Unlike the listener registration
        // serialiser, this code builds no set, so it does not merge repeated names.
        final List<String> removeProperties = EncodedDataCodec.readStrings(in);
        return new SetSessionPropertiesFilterRequest(filter, overwriteProperties, removeProperties);
    }
}
