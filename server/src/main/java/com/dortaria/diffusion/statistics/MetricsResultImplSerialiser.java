/*
 * Encodes the Prometheus metrics of servers as a map from server name to its list of sample
 * collections, and decodes them into MetricsResultImpl with MetricSampleCollectionImpl and
 * MetricSampleImpl. Write and read mirror each other field by field, with each collection and
 * sample handled by a helper on each side, so any change to one side must be made to the other.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;
import com.dortaria.diffusion.client.features.control.Metrics.MetricType;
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
 * The wire encoding of {@link MetricsResultImpl}: for each server its sample collections, each a
 * name, unit, type and samples; a sample is a name, label names and values, whether it has a
 * timestamp, the timestamp, and the value.
 */
@Immutable
@CommandSerialiser(spec = "metrics-result", valueType = MetricsResultImpl.class)
public final class MetricsResultImplSerialiser extends AbstractSerialiser<MetricsResultImpl> {

    @Override
    public void write(OutputStream out, MetricsResultImpl value) throws IOException {
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString, (o, list) ->
            EncodedDataCodec.writeCollection(o, MetricsResultImplSerialiser::writeCollection, list.getSampleCollections()),
            value.samplesByServer());
    }

    private static void writeCollection(OutputStream out, MetricSampleCollection collection) throws IOException {
        EncodedDataCodec.writeString(out, collection.getName());
        EncodedDataCodec.writeString(out, collection.getUnit());
        // The type travels as its ordinal in one byte, so the order of the MetricType constants is
        // part of the encoding; reordering them changes what existing bytes decode to.
        EncodedDataCodec.writeByte(out, (byte) collection.getType().ordinal());
        EncodedDataCodec.writeCollection(out, (o, sample) -> {
            EncodedDataCodec.writeString(o, sample.getName());
            EncodedDataCodec.writeStrings(o, sample.getLabelNames());
            EncodedDataCodec.writeStrings(o, sample.getLabelValues());
            EncodedDataCodec.writeBoolean(o, sample.getTimestamp().isPresent());
            // The timestamp field is written even when absent, as 0, so every sample has the same
            // layout; the flag before it tells the reader whether to keep it.
            EncodedDataCodec.writeInt64(o, sample.getTimestamp().orElse(0L));
            // The double goes as its raw IEEE 754 bits, so it decodes to the exact value, NaN and
            // infinities included; 1.0 is sent as 0x3FF0000000000000.
            EncodedDataCodec.writeInt64(o, Double.doubleToLongBits(sample.getValue()));
        }, collection.getSamples());
    }

    @Override
    protected MetricsResultImpl readUnchecked(InputStream in) throws IOException {
        final Map<String, MetricSampleCollectionList> samplesByServer = new HashMap<>();
        for (int i = EncodedDataCodec.readInt32(in); i > 0; i--) {
            final String server = EncodedDataCodec.readString(in);
            // Duplicate server names in the stream keep only the last list.
            samplesByServer.put(server, new MetricSampleCollectionList(
                EncodedDataCodec.readList(in, MetricsResultImplSerialiser::readCollection)));
        }
        return new MetricsResultImpl(samplesByServer);
    }

    private static MetricSampleCollection readCollection(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String unit = EncodedDataCodec.readString(in);
        // A byte outside the range of constants throws ArrayIndexOutOfBoundsException here.
        final MetricType type = MetricType.values()[EncodedDataCodec.readByte(in)];
        final List<MetricSample> samples = EncodedDataCodec.readList(in, i -> {
            final String sampleName = EncodedDataCodec.readString(i);
            final List<String> labelNames = EncodedDataCodec.readStrings(i);
            final List<String> labelValues = EncodedDataCodec.readStrings(i);
            final boolean hasTimestamp = EncodedDataCodec.readBoolean(i);
            // The placeholder must be read even when the flag is false, to stay aligned with the
            // value that follows.
            final long timestamp = EncodedDataCodec.readInt64(i);
            return new MetricSampleImpl(sampleName, labelNames, labelValues, hasTimestamp ? timestamp : null,
                Double.longBitsToDouble(EncodedDataCodec.readInt64(i)));
        });
        return new MetricSampleCollectionImpl(name, unit, type, samples);
    }
}
