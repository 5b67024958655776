package com.dortaria.diffusion.client.topics.details;

/**
 * The types of topic, each with the type of value it holds.
 */
public enum TopicType {
    /** JSON values, held as CBOR. */
    JSON,
    /** Binary values. */
    BINARY,
    /** Records with a schema. */
    RECORD_V2,
    /** 64-bit floating point values. */
    DOUBLE,
    /** 64-bit integer values. */
    INT64,
    /** String values. */
    STRING,
    /** An append-only series of events. */
    TIME_SERIES,
    /** A type this version does not know. */
    UNKNOWN_TOPIC_TYPE
}
