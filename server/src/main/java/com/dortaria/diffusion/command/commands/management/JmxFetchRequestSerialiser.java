/*
 * Encodes a JmxFetchRequest as its list of MBean object names, written and read with the codec's
 * string-list methods.
 */
package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link JmxFetchRequest}.
 */
@Immutable
@CommandSerialiser(spec = "jmx-fetch-request", valueType = JmxFetchRequest.class)
public final class JmxFetchRequestSerialiser extends AbstractSerialiser<JmxFetchRequest> {

    @Override
    public void write(OutputStream out, JmxFetchRequest value) throws IOException {
        EncodedDataCodec.writeStrings(out, value.getObjectNames());
    }

    @Override
    protected JmxFetchRequest readUnchecked(InputStream in) throws IOException {
        // The list from the codec is passed to the request as it is; the request keeps whatever
        // list it is given.
        final List<String> objectNames = EncodedDataCodec.readStrings(in);
        return new JmxFetchRequest(objectNames);
    }
}
