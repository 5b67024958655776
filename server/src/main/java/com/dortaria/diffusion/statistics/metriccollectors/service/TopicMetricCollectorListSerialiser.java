/*
 * Encodes a list of topic metric collectors on the wire by writing and reading each collector
 * through the single-collector serialiser given to the constructor. A list is rebuilt around the
 * decoded collectors on reading.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TopicMetricCollectorList}: the collectors.
 */
@Immutable
@CommandSerialiser(spec = "topic-metric-collector-list", valueType = TopicMetricCollectorList.class)
public final class TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    private final TopicMetricCollectorSerialiser collectorSerialiser;

    /**
     * Constructor.
     *
     * @param collectorSerialiser the serialiser it delegates to
     */
    public TopicMetricCollectorListSerialiser(TopicMetricCollectorSerialiser collectorSerialiser) {
        this.collectorSerialiser = collectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        EncodedDataCodec.writeCollection(out, collectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // This must mirror `write`: the same codec and the same element serialiser read back what
        // was written.
        return new TopicMetricCollectorList(EncodedDataCodec.readList(in, collectorSerialiser));
    }
}
