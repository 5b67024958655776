/*
 * Serialises an original and an edit time series event with JSON values, reads each back and
 * checks equality, the links to the original event and the byte layout. A second test alters valid
 * bytes, in the kind byte and in the length, and expects each change to be refused.
 */
package com.dortaria.diffusion.timeseries.datatype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Time series events serialised and read back by {@link TimeSeriesEventDataType}.
 */
class TimeSeriesEventDataTypeTest {

    private final JSONDataTypeImpl json = new JSONDataTypeImpl();
    /**
     * An event data type whose values use the JSON data type above.
     */
    private final TimeSeriesEventDataType<JSON> events = TimeSeriesEventDataType.create(json);

    @Test
    void originalAndEditEventsSurviveTheRoundTrip() {
        final EventMetadataImpl first = new EventMetadataImpl(7, 1_700_000_000_000L, "alice");
        final JSON value = json.fromJsonString("{\"price\":12.5}");
        // An original event names its own metadata as its original.
        final Event<JSON> original = EventImpl.createEvent(first, first, value);
        // The edit has metadata of its own, names first as its original and holds another value;
        // its author is not ASCII.
        final Event<JSON> edit =
            EventImpl.createEvent(new EventMetadataImpl(9, 1_700_000_005_000L, "böb"), first, json.fromJsonString("[]"));

        final byte[] bytes = events.toBytes(original).toByteArray();
        final Event<JSON> readOriginal = events.readValue(bytes);
        final Event<JSON> readEdit = events.readValue(events.toBytes(edit).toByteArray());

        assertEquals(original, readOriginal);
        assertFalse(readOriginal.isEditEvent());
        // An original read back is its own original event, the same instance.
        assertSame(readOriginal, readOriginal.originalEvent());
        assertEquals("{\"price\":12.5}", readOriginal.value().toJsonString());
        assertEquals(edit, readEdit);
        assertTrue(readEdit.isEditEvent());
        assertEquals(first, readEdit.originalEvent());
        // The non-ASCII author survives the round trip.
        assertEquals("böb", readEdit.author());

        // The layout the time series topic rewrites deltas against: a 0 byte first, the value last.
        assertEquals(0, bytes[0]);
        // The value's own bytes end the encoding, so the last value.length() bytes equal them.
        assertArrayEquals(value.toByteArray(),
            Arrays.copyOfRange(bytes, bytes.length - value.length(), bytes.length));
        // An edit starts with 1 instead.
        assertEquals(1, events.toBytes(edit).toByteArray()[0]);
    }

    @Test
    void malformedEventsAreRejected() {
        final EventMetadataImpl metadata = new EventMetadataImpl(1, 2, "a");
        // A valid original event, altered below.
        final byte[] bytes = events.toBytes(EventImpl.createEvent(metadata, metadata, json.fromJsonString("1"))).toByteArray();

        final byte[] wrongKind = bytes.clone();
        // 2 is neither the original kind 0 nor the edit kind 1.
        wrongKind[0] = 2;
        assertThrows(InvalidDataException.class, () -> events.readValue(wrongKind));
        // Dropping the last byte or adding one after the end is refused too, so the reader insists
        // on the exact length.
        assertThrows(InvalidDataException.class, () -> events.readValue(Arrays.copyOf(bytes, bytes.length - 1)));
        assertThrows(InvalidDataException.class, () -> events.readValue(Arrays.copyOf(bytes, bytes.length + 1)));
    }
}
