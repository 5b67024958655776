/*
 * Encodes and decodes the list of metric alerts for command routing: write sends the alerts as a
 * collection and readUnchecked reads them back into a new result. Each alert passes through one
 * persisted-form serialiser built over the metric alert persistence serialiser, so alerts travel
 * in their persisted form.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.PersistedFormSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ListMetricAlertsResult}: the alerts, each in its persisted form.
 */
@Immutable
@CommandSerialiser(spec = "list-metric-alerts-result", valueType = ListMetricAlertsResult.class)
public final class ListMetricAlertsResultSerialiser extends AbstractSerialiser<ListMetricAlertsResult> {

    private final PersistedFormSerialiser<InternalMetricAlert> alertSerialiser;

    /**
     * Constructor.
     *
     * @param serialisedObjectSerialiser the serialiser it delegates to
     */
    public ListMetricAlertsResultSerialiser(SerialisedObjectSerialiser serialisedObjectSerialiser) {
        // Built once per instance and used in both directions, so reading matches what writing
        // produced.
        alertSerialiser =
            new PersistedFormSerialiser<>(new MetricAlertPersistenceSerialiser(), serialisedObjectSerialiser) { };
    }

    @Override
    public void write(OutputStream out, ListMetricAlertsResult value) throws IOException {
        // Each alert is written through alertSerialiser.
        EncodedDataCodec.writeCollection(out, alertSerialiser, value.getAlerts());
    }

    @Override
    protected ListMetricAlertsResult readUnchecked(InputStream in) throws IOException {
        // The decoded list is handed to the result as it stands.
        return new ListMetricAlertsResult(EncodedDataCodec.readList(in, alertSerialiser));
    }
}
