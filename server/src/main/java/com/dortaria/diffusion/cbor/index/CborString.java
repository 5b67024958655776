/*
 * Holds CBOR text as its raw UTF-8 bytes, compares and hashes those bytes directly, and decodes
 * them to a String only in toString.
 */
package com.dortaria.diffusion.cbor.index;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A CBOR text string, held as UTF-8.
 */
@Immutable
public final class CborString implements CborScalar {

    private final byte[] theUtf8;

    /**
     * Constructor.
     *
     * @param utf8 the UTF-8 text, owned by the new scalar
     */
    public CborString(byte[] utf8) {
        // The array is kept without copying, so changing it later would change equals and
        // hashCode.
        theUtf8 = utf8;
    }

    @Override
    public CborType type() {
        return CborType.STRING;
    }

    @Override
    public boolean stringEquals(byte[] utf8) {
        // Compares the bytes directly, without the re-encoding of toString() that the CborScalar
        // default does.
        return Arrays.equals(theUtf8, utf8);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CborString && Arrays.equals(((CborString) obj).theUtf8, theUtf8);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(theUtf8);
    }

    @Override
    public String toString() {
        return new String(theUtf8, StandardCharsets.UTF_8);
    }
}
