/*
 * Persists a session metric collector as its session filter, group-by properties, two flags
 * (Prometheus export, then removal of metrics with no matches) and its maximum group count; its
 * name travels in the serialised object. read rebuilds it through SessionMetricCollectorBuilder,
 * consuming the fields in write order.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Persists session metric collectors.
 */
@Immutable
public final class SessionMetricCollectorPersistenceSerialiser
    extends AbstractPersistenceSerialiser<Metrics.SessionMetricCollector> {

    /**
     * Constructor.
     */
    public SessionMetricCollectorPersistenceSerialiser() {
        super(SerialisedKey.Type.SESSION_METRIC_COLLECTOR);
    }

    @Override
    String nameOf(Metrics.SessionMetricCollector collector) {
        return collector.getName();
    }

    @Override
    void write(OutputStream out, Metrics.SessionMetricCollector collector) throws IOException {
        EncodedDataCodec.writeString(out, collector.getSessionFilter());
        EncodedDataCodec.writeStrings(out, collector.getGroupByProperties());
        EncodedDataCodec.writeBoolean(out, collector.exportsToPrometheus());
        EncodedDataCodec.writeBoolean(out, collector.removesMetricsWithNoMatches());
        EncodedDataCodec.writeInt32(out, collector.maximumGroups());
    }

    @Override
    Metrics.SessionMetricCollector read(InputStream in, SerialisedObject serialised) throws IOException {
        // The filter is read into a local first because it comes first in the stream but is passed
        // only at the final create call, after the builder calls have read the rest.
        final String sessionFilter = EncodedDataCodec.readString(in);
        // Each chained call reads its value as it runs, so the chain order must match write:
        // properties, export flag, removal flag, maximum groups.
        return new SessionMetricCollectorBuilder()
            .groupByProperties(EncodedDataCodec.readStrings(in))
            .exportToPrometheus(EncodedDataCodec.readBoolean(in))
            .removeMetricsWithNoMatches(EncodedDataCodec.readBoolean(in))
            .maximumGroups(EncodedDataCodec.readInt32(in))
            .create(serialised.getName(), sessionFilter);
    }
}
