/*
 * Plugs the metadata codec of EventMetadataImpl into the command serialiser framework; writing and
 * reading both delegate to it, so this encoding stays the same as the metadata inside serialised
 * time series events.
 */
package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link EventMetadata}: sequence, timestamp and author.
 */
@Immutable
@CommandSerialiser(spec = "time-series-event-metadata", valueType = EventMetadata.class)
public final class EventMetadataSerialiser extends AbstractSerialiser<EventMetadata> {

    @Override
    public void write(OutputStream out, EventMetadata value) throws IOException {
        EventMetadataImpl.writeMetadata(out, value);
    }

    @Override
    protected EventMetadata readUnchecked(InputStream in) throws IOException {
        // The result is always an EventMetadataImpl, whose equals matches only other
        // EventMetadataImpl instances.
        return EventMetadataImpl.readMetadata(in);
    }
}
