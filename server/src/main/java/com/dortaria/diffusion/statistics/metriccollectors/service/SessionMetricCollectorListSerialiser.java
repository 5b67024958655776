/*
 * Encodes a list of session metric collectors on the wire by writing and reading each collector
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
 * The wire encoding of {@link SessionMetricCollectorList}: the collectors.
 */
@Immutable
@CommandSerialiser(spec = "session-metric-collector-list", valueType = SessionMetricCollectorList.class)
public final class SessionMetricCollectorListSerialiser extends AbstractSerialiser<SessionMetricCollectorList> {

    private final SessionMetricCollectorSerialiser collectorSerialiser;

    /**
     * Constructor.
     *
     * @param collectorSerialiser the serialiser it delegates to
     */
    public SessionMetricCollectorListSerialiser(SessionMetricCollectorSerialiser collectorSerialiser) {
        this.collectorSerialiser = collectorSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionMetricCollectorList value) throws IOException {
        // Each collector goes through `collectorSerialiser`, so the list and single-collector
        // encodings always agree.
        EncodedDataCodec.writeCollection(out, collectorSerialiser, value.getCollectors());
    }

    @Override
    protected SessionMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // This must mirror `write`: the same codec and the same element serialiser read back what
        // was written.
        return new SessionMetricCollectorList(EncodedDataCodec.readList(in, collectorSerialiser));
    }
}
