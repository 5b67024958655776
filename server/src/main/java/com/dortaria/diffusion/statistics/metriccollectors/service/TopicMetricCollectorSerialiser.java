/*
 * Encodes one topic metric collector on the wire by giving the base class a topic collector
 * persistence serialiser along with the shared serialised-object serialiser. All the encoding
 * logic lives in the base class; this subclass only chooses which persistence serialiser it uses.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics.TopicMetricCollector;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.serialisers.PersistedFormSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of a {@link TopicMetricCollector}: its persisted form.
 */
@Immutable
@CommandSerialiser(spec = "topic-metric-collector", valueType = TopicMetricCollector.class)
public final class TopicMetricCollectorSerialiser extends PersistedFormSerialiser<TopicMetricCollector> {

    /**
     * Constructor.
     *
     * @param serialisedObjectSerialiser the serialiser it delegates to
     */
    public TopicMetricCollectorSerialiser(SerialisedObjectSerialiser serialisedObjectSerialiser) {
        // A new persistence serialiser is made for each instance of this class rather than taken
        // from the caller, so callers supply only the serialised-object serialiser.
        super(new TopicMetricCollectorPersistenceSerialiser(), serialisedObjectSerialiser);
    }
}
