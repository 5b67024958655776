package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The columns of the subscriptions report of a multiplexer.
 */
public enum SubscriptionFields {
    /** The topic identifier. */
    TOPIC_ID,
    /** The subscriber's identity in the multiplexer. */
    SUBSCRIBER_ID
}
