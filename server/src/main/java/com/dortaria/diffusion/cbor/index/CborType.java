package com.dortaria.diffusion.cbor.index;

/**
 * The types of CBOR scalar values.
 */
public enum CborType {
    /** Null. */
    NULL,
    /** True or false. */
    BOOLEAN,
    /** An integer. */
    LONG,
    /** A floating point number. */
    DOUBLE,
    /** A text string. */
    STRING
}
