/*
 * Exercises the binary and JSON data types taken from one DataTypesImpl. Binary deltas are
 * computed with diff, serialised and read back, applied, and composed. JSON values are parsed from
 * text into CBOR bytes, read back, and changed through binary deltas. Malformed deltas, values and
 * JSON text must raise InvalidDataException, and an unsupported delta class must raise
 * IllegalArgumentException.
 */
package com.dortaria.diffusion.datatype;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.internal.CompositeBinaryDelta;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;

import org.junit.jupiter.api.Test;

/**
 * Binary deltas and the JSON and binary data types, reached through {@link DataTypesImpl}.
 */
class DataTypeDeltasTest {

    private final DataTypes dataTypes = new DataTypesImpl();
    private final DataType<Binary> binary = dataTypes.binary();
    /**
     * Delta type for binary values, shared by the binary tests; the JSON tests ask the JSON type
     * for their own.
     */
    private final DeltaType<Binary, BinaryDelta> deltas = binary.deltaType(BinaryDelta.class);

    private Binary value(String s) {
        // Wraps the UTF-8 bytes of the text as a binary value, so the tests can write values as
        // strings.
        return binary.readValue(s.getBytes(UTF_8));
    }

    private static String text(Binary b) {
        return new String(b.toByteArray(), UTF_8);
    }

    @Test
    void binaryDeltaSurvivesSerialisationAndTurnsOldValueIntoNew() {
        final Binary oldValue = value("the quick fox jumps");
        final Binary newValue = value("the quick brown fox jumps");

        // Inserting "brown " gives a delta with changes. It is written to bytes and read back to
        // check that the serial form keeps it whole.
        final BinaryDelta delta = deltas.diff(oldValue, newValue);
        assertTrue(delta.hasChanges());
        final BinaryDelta read = deltas.readDelta(deltas.toBytes(delta).toByteArray());

        assertEquals(delta, read);
        assertEquals("the quick brown fox jumps", text(deltas.apply(oldValue, read)));
        // False here: the delta for one short insert is not expected to cost more than sending the
        // 25-byte new value.
        assertFalse(deltas.isValueCheaper(newValue, delta));

        // Equal values give the shared noChange instance, checked by identity, and applying
        // noChange returns the old value itself.
        assertSame(deltas.noChange(), deltas.diff(oldValue, value("the quick fox jumps")));
        assertSame(oldValue, deltas.apply(oldValue, deltas.noChange()));
        // Replacing every byte, and diffing down to an empty value, must still apply correctly
        // when the two values share no bytes.
        assertEquals("abc", text(deltas.apply(value("xyz"), deltas.diff(value("xyz"), value("abc")))));
        assertEquals("", text(deltas.apply(value("xyz"), deltas.diff(value("xyz"), value("")))));
    }

    @Test
    void composedDeltaHasTheEffectOfBothInTurn() {
        final Binary v1 = value("0123456789abcdef");
        // v2 inserts XYZ after 0123 and drops def; v3 then adds a leading Q and replaces 8 with -.
        final Binary v2 = value("0123XYZ456789abc");
        final Binary v3 = value("Q0123XYZ4567-9abc");
        // compose is called with the internal delta type, so the diff results are cast to it.
        final InternalBinaryDelta first = (InternalBinaryDelta) deltas.diff(v1, v2);
        final InternalBinaryDelta second = (InternalBinaryDelta) deltas.diff(v2, v3);

        // One composed delta must take v1 straight to v3, with the same effect as applying first
        // and then second.
        final BinaryDelta composed = CompositeBinaryDelta.compose(first, second);

        assertEquals("Q0123XYZ4567-9abc", text(deltas.apply(v1, composed)));
        // Composing NO_CHANGE with a delta returns that same delta instance.
        assertSame(second, CompositeBinaryDelta.compose(InternalBinaryDelta.NO_CHANGE, second));
    }

    @Test
    void malformedDeltasAndJsonAreRejected() {
        // A match of 10 bytes from 0, applied to a 3 byte value.
        final BinaryDelta outside = deltas.readDelta(new byte[] {0x00, 0x0A});
        // The delta reads without error; only applying it to the 3-byte value finds the match out
        // of range.
        assertThrows(InvalidDataException.class, () -> deltas.apply(value("abc"), outside));
        // An insert of 5 bytes holding 1; a match with no length; CBOR major type 7.
        assertThrows(InvalidDataException.class, () -> deltas.readDelta(new byte[] {0x45, 0x01}));
        assertThrows(InvalidDataException.class, () -> deltas.readDelta(new byte[] {0x03}));
        assertThrows(InvalidDataException.class, () -> deltas.readDelta(new byte[] {(byte) 0xF6}));

        final JSONDataType json = dataTypes.json();
        // Incomplete JSON, content trailing after a value, and empty text are all refused by the
        // text parser.
        assertThrows(InvalidDataException.class, () -> json.fromJsonString("{\"a\":"));
        assertThrows(InvalidDataException.class, () -> json.fromJsonString("1 2"));
        assertThrows(InvalidDataException.class, () -> json.fromJsonString(""));
        // Two CBOR items; a truncated text string.
        assertThrows(InvalidDataException.class, () -> json.readValue(new byte[] {0x01, 0x02}));
        assertThrows(InvalidDataException.class, () -> json.readValue(new byte[] {0x63, 'a'}));
        // Asking the JSON type for a delta type keyed by String is refused.
        assertThrows(IllegalArgumentException.class, () -> json.deltaType(String.class));
    }

    @Test
    void jsonValueIsHeldAsCborAndReadBackAsText() {
        final JSONDataType json = dataTypes.json();
        // A nested object holding an array, an integer, a decimal, a string, null and a boolean,
        // so the round trip covers each kind of JSON value.
        final JSON value = json.fromJsonString("{\"a\":[1,2.5,\"x\"],\"b\":{\"c\":null,\"d\":true}}");

        // A CBOR map (major type 5) whose first key is the text string "a".
        final byte[] cbor = value.toByteArray();
        // The top three bits of the first CBOR byte hold the major type.
        assertEquals(0xA0, cbor[0] & 0xE0);
        assertArrayEquals(new byte[] {0x61, 'a'}, new byte[] {cbor[1], cbor[2]});

        final JSON read = json.readValue(value.toByteArray());
        // Reading the CBOR back gives the same text, so key order and number forms survive the
        // round trip.
        assertEquals("{\"a\":[1,2.5,\"x\"],\"b\":{\"c\":null,\"d\":true}}", read.toJsonString());

        final JSON changed = json.fromJsonString("{\"a\":[1,2.5,\"y\"],\"b\":{\"c\":null,\"d\":true}}");
        final DeltaType<JSON, BinaryDelta> jsonDeltas = json.deltaType(BinaryDelta.class);
        // A JSON delta is a binary delta over the CBOR bytes; applying it here turns "x" into "y".
        assertEquals(changed.toJsonString(), jsonDeltas.apply(value, jsonDeltas.diff(value, changed)).toJsonString());
    }
}
