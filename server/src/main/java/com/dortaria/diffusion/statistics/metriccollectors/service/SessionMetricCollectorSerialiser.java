/*
 * Encodes one session metric collector on the wire by giving the base class a session collector
 * persistence serialiser along with the shared serialised-object serialiser. All the encoding
 * logic lives in the base class; this subclass only chooses which persistence serialiser it uses.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics.SessionMetricCollector;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.serialisers.PersistedFormSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of a {@link SessionMetricCollector}: its persisted form.
 */
@Immutable
@CommandSerialiser(spec = "session-metric-collector", valueType = SessionMetricCollector.class)
public final class SessionMetricCollectorSerialiser extends PersistedFormSerialiser<SessionMetricCollector> {

    /**
     * Constructor.
     *
     * @param serialisedObjectSerialiser the serialiser it delegates to
     */
    public SessionMetricCollectorSerialiser(SerialisedObjectSerialiser serialisedObjectSerialiser) {
        // A new persistence serialiser is made for each instance of this class rather than taken
        // from the caller, so callers supply only the serialised-object serialiser.
        super(new SessionMetricCollectorPersistenceSerialiser(), serialisedObjectSerialiser);
    }
}
