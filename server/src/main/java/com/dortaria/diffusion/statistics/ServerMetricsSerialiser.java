package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ServerMetrics}: the entities, each a name and its metric names, then
 * the metric values of each.
 */
@Immutable
@CommandSerialiser(spec = "server-metrics", valueType = ServerMetrics.class)
public final class ServerMetricsSerialiser extends AbstractSerialiser<ServerMetrics> {

    @Override
    public void write(OutputStream out, ServerMetrics value) throws IOException {
        EncodedDataCodec.writeCollection(out, (o, entity) -> {
            EncodedDataCodec.writeString(o, entity.getFirst());
            EncodedDataCodec.writeStrings(o, entity.getSecond());
        }, value.getEntities());
        EncodedDataCodec.writeCollection(out, ServerMetricsSerialiser::writeValues, value.getValues());
    }

    @Override
    protected ServerMetrics readUnchecked(InputStream in) throws IOException {
        final List<Pair<String, List<String>>> entities =
            EncodedDataCodec.readList(in, i -> Pair.of(EncodedDataCodec.readString(i), EncodedDataCodec.readStrings(i)));
        return new ServerMetrics(entities, EncodedDataCodec.readList(in, ServerMetricsSerialiser::readValues));
    }

    /**
     * Writes metric values: their number, then each.
     *
     * @param out the stream
     * @param values the values
     * @throws IOException if the stream fails
     */
    static void writeValues(OutputStream out, long[] values) throws IOException {
        EncodedDataCodec.writeInt32(out, values.length);
        for (long v : values) {
            EncodedDataCodec.writeInt64(out, v);
        }
    }

    /**
     * Reads metric values written by {@link #writeValues}.
     *
     * @param in the stream
     * @return the values
     * @throws IOException if the stream fails
     */
    static long[] readValues(InputStream in) throws IOException {
        final long[] values = new long[EncodedDataCodec.readInt32(in)];
        for (int i = 0; i < values.length; i++) {
            values[i] = EncodedDataCodec.readInt64(in);
        }
        return values;
    }
}
