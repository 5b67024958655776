/*
 * Encodes the result of a property update as the map of earlier values of changed properties,
 * followed by the list of added property names. It reads them back in the same order.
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
 * The wire encoding of {@link SetSessionPropertiesResult}.
 */
@Immutable
@CommandSerialiser(spec = "set-session-properties-result", valueType = SetSessionPropertiesResult.class)
public final class SetSessionPropertiesResultSerialiser extends AbstractSerialiser<SetSessionPropertiesResult> {

    @Override
    public void write(OutputStream out, SetSessionPropertiesResult value) throws IOException {
        EncodedDataCodec.writeStringMap(out, value.getChangedProperties());
        EncodedDataCodec.writeStrings(out, value.getAddedProperties());
    }

    @Override
    protected SetSessionPropertiesResult readUnchecked(InputStream in) throws IOException {
        final Map<String, String> changedProperties = EncodedDataCodec.readStringMap(in);
        final List<String> addedProperties = EncodedDataCodec.readStrings(in);
        // The result's constructor is private, so the decoded fields go through the static
        // createResult factory, which passes them on without change.
        return SetSessionPropertiesResult.createResult(changedProperties, addedProperties);
    }
}
