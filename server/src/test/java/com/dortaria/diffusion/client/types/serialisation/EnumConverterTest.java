package com.dortaria.diffusion.client.types.serialisation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Byte codes of enum constants: two-way and one-way mappings, codes above 127 and unmapped codes.
 */
class EnumConverterTest {

    @Test
    void codesMapBothWaysAndOneWayCodesReadAsTheirConstant() {
        final EnumConverter<TimeUnit> converter = new EnumConverter.Builder<>(TimeUnit.class)
            .bimap(1, TimeUnit.SECONDS)
            .bimap(200, TimeUnit.MINUTES)
            .map(9, TimeUnit.SECONDS)
            .build();

        assertEquals(1, converter.toByte(TimeUnit.SECONDS));
        assertEquals(TimeUnit.SECONDS, converter.fromByte((byte) 9));
        assertEquals(TimeUnit.MINUTES, converter.fromByte(converter.toByte(TimeUnit.MINUTES)));
        assertThrows(IllegalArgumentException.class, () -> converter.fromByte((byte) 2));
        assertEquals(TimeUnit.DAYS, converter.fromByte((byte) 2, TimeUnit.DAYS));
        assertThrows(IllegalArgumentException.class, () -> converter.toByte(TimeUnit.HOURS));

        final EnumConverter<TimeUnit> lenient =
            new EnumConverter.Builder<>(TimeUnit.class).bimap(1, TimeUnit.SECONDS).unmapped(TimeUnit.DAYS).build();
        assertEquals(TimeUnit.DAYS, lenient.fromByte((byte) 3));
    }

    @Test
    void conflictingOrOversizedCodesAreRefused() {
        final EnumConverter.Builder<TimeUnit> builder = new EnumConverter.Builder<>(TimeUnit.class).bimap(1, TimeUnit.SECONDS);

        assertThrows(IllegalArgumentException.class, () -> builder.map(1, TimeUnit.HOURS));
        assertThrows(IllegalArgumentException.class, () -> builder.bimap(2, TimeUnit.SECONDS));
        assertThrows(IllegalArgumentException.class, () -> builder.map(256, TimeUnit.HOURS));
    }
}
