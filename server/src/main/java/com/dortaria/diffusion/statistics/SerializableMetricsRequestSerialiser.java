/*
 * Writes and reads the fields of a metrics request in one fixed order: metric names, pattern text,
 * server name, request type. Both sides must keep this order, since nothing in the stream marks
 * where a field starts. The request type is sent as its enum ordinal, so reordering or inserting
 * RequestType constants changes what a peer decodes.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest.RequestType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SerializableMetricsRequest}: the metric names, the name pattern and
 * the server name (each of the last two an empty string when absent), then the request type.
 */
@Immutable
@CommandSerialiser(spec = "metrics-request", valueType = SerializableMetricsRequest.class)
public final class SerializableMetricsRequestSerialiser extends AbstractSerialiser<SerializableMetricsRequest> {

    @Override
    public void write(OutputStream out, SerializableMetricsRequest value) throws IOException {
        EncodedDataCodec.writeStrings(out, value.getFilters());
        EncodedDataCodec.writeString(out, value.getPatternFilter() == null ? "" : value.getPatternFilter().pattern());
        EncodedDataCodec.writeString(out, value.getServer() == null ? "" : value.getServer());
        // The ordinal of one of three constants fits a single byte.
        EncodedDataCodec.writeByte(out, (byte) value.requestType().ordinal());
    }

    @Override
    protected SerializableMetricsRequest readUnchecked(InputStream in) throws IOException {
        // Copying into a HashSet gives the request its own mutable set, and any duplicate names
        // collapse to one.
        final Set<String> filters = new HashSet<>(EncodedDataCodec.readStrings(in));
        final String pattern = EncodedDataCodec.readString(in);
        final String server = EncodedDataCodec.readString(in);
        // A byte outside the range of RequestType ordinals makes the values() lookup throw
        // ArrayIndexOutOfBoundsException rather than return a request.
        return new SerializableMetricsRequest(
            filters,
            pattern.isEmpty() ? null : Pattern.compile(pattern),
            server.isEmpty() ? null : server,
            RequestType.values()[EncodedDataCodec.readByte(in)]);
    }
}
