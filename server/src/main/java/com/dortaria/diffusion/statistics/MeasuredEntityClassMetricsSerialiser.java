/*
 * Encodes the metrics of a measured entity class as the metric names, then a map from dimension
 * labels to a map from dimension values to a long array of metric values. Writing uses the codec's
 * map helper, while reading rebuilds both maps by hand as a count followed by entries, so the two
 * sides must agree on that layout.
 */
package com.dortaria.diffusion.statistics;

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
 * The wire encoding of {@link MeasuredEntityClassMetrics}: the metric names, then for each key
 * its map of entity to metric values.
 */
@Immutable
@CommandSerialiser(spec = "measured-entity-class-metrics", valueType = MeasuredEntityClassMetrics.class)
public final class MeasuredEntityClassMetricsSerialiser extends AbstractSerialiser<MeasuredEntityClassMetrics> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetrics value) throws IOException {
        EncodedDataCodec.writeStrings(out, value.getMetricNames());
        // Outer and inner keys are both string lists, and the value arrays go through
        // ServerMetricsSerialiser, which also reads them back.
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeStrings, (o, values) ->
            EncodedDataCodec.writeMap(o, EncodedDataCodec::writeStrings, ServerMetricsSerialiser::writeValues, values),
            value.getMetrics());
    }

    @Override
    protected MeasuredEntityClassMetrics readUnchecked(InputStream in) throws IOException {
        final List<String> metricNames = EncodedDataCodec.readStrings(in);
        final Map<List<String>, LongValuesMap<List<String>>> metrics = new HashMap<>();
        // The loop counts down from the count read, so zero or a negative count gives an empty
        // map.
        for (int i = EncodedDataCodec.readInt32(in); i > 0; i--) {
            final List<String> key = EncodedDataCodec.readStrings(in);
            final LongValuesMap<List<String>> values = new LongValuesMap<>();
            for (int j = EncodedDataCodec.readInt32(in); j > 0; j--) {
                // Each inner entry is its dimension values then its array, in the order the writer
                // used.
                values.put(EncodedDataCodec.readStrings(in), ServerMetricsSerialiser.readValues(in));
            }
            metrics.put(key, values);
        }
        return new MeasuredEntityClassMetrics(metricNames, metrics);
    }
}
