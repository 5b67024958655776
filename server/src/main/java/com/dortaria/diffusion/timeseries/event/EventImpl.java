package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A time series event. It is an edit event if its original event has a different sequence.
 *
 * @param <V> the value type
 */
@Immutable
public final class EventImpl<V> implements Event<V> {

    private final EventMetadata theMetadata;
    private final EventMetadata theOriginal;
    private final V theValue;

    private EventImpl(EventMetadata metadata, EventMetadata original, V value) {
        theMetadata = metadata;
        theOriginal = original;
        theValue = value;
    }

    /**
     * @param <V> the value type
     * @param metadata the metadata of the event
     * @param original the metadata of the original event; {@code metadata} for an original event
     * @param value the value
     * @return the event
     */
    public static <V> Event<V> createEvent(EventMetadata metadata, EventMetadata original, V value) {
        return new EventImpl<>(metadata, original, value);
    }

    @Override
    public long sequence() {
        return theMetadata.sequence();
    }

    @Override
    public long timestamp() {
        return theMetadata.timestamp();
    }

    @Override
    public String author() {
        return theMetadata.author();
    }

    @Override
    public V value() {
        return theValue;
    }

    @Override
    public EventMetadata originalEvent() {
        return isEditEvent() ? theOriginal : this;
    }

    @Override
    public boolean isEditEvent() {
        return theOriginal.sequence() != theMetadata.sequence();
    }

    @Override
    public <T> Event<T> withValue(T newValue) {
        return new EventImpl<>(theMetadata, theOriginal, newValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EventImpl)) {
            return false;
        }
        final EventImpl<?> other = (EventImpl<?>) obj;
        return sequence() == other.sequence() &&
            timestamp() == other.timestamp() &&
            author().equals(other.author()) &&
            theOriginal.sequence() == other.theOriginal.sequence() &&
            Objects.equals(theValue, other.theValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sequence(), timestamp(), author(), theValue);
    }

    @Override
    public String toString() {
        return (isEditEvent() ? "Edit" : "Event") + "[" + sequence() + ", " + timestamp() + ", " + author() +
            (isEditEvent() ? ", original " + theOriginal.sequence() : "") + ", " + theValue + "]";
    }
}
