package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Helpers for topic view values.
 */
public final class TopicViewUtils {

    /**
     * The CBOR encoding of the JSON value {@code null}.
     */
    public static final IBytes CBOR_NULL = IBytes.toIBytes(new byte[] { (byte) 0xf6 });

    private TopicViewUtils() {
    }

    /**
     * @param value a serialised JSON value, or {@code null}
     * @return whether there is no value or the value is JSON {@code null}
     */
    public static boolean isNullJSONValue(IBytes value) {
        return value == null || CBOR_NULL.equalBytes(value);
    }
}
