package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;

/**
 * Management interface to the metrics of a topic metric collector.
 */
@Description("Management interface to the metrics of a topic metric collector")
public interface TopicMetricsMXBean {

    /**
     * @return the count
     */
    @Description("The count")
    long getCount();

    /**
     * @return the total
     */
    @Description("The total")
    long getTotal();

    /**
     * @return the subscriptions
     */
    @Description("The subscriptions")
    long getSubscriptions();

    /**
     * @return the subscribers
     */
    @Description("The subscribers")
    long getSubscribers();

    /**
     * @return the bytes
     */
    @Description("The bytes")
    long getBytes();

    /**
     * @return the persistence bytes
     */
    @Description("The persistence bytes")
    long getPersistenceBytes();

    /**
     * @return the subscriber updates
     */
    @Description("The subscriber updates")
    long getSubscriberUpdates();

    /**
     * @return the subscriber update bytes
     */
    @Description("The subscriber update bytes")
    long getSubscriberUpdateBytes();

    /**
     * @return the subscriber update compressed bytes
     */
    @Description("The subscriber update compressed bytes")
    long getSubscriberUpdateCompressedBytes();

    /**
     * @return the value updates
     */
    @Description("The value updates")
    long getValueUpdates();

    /**
     * @return the delta updates
     */
    @Description("The delta updates")
    long getDeltaUpdates();

    /**
     * @return the value bytes
     */
    @Description("The value bytes")
    long getValueBytes();

    /**
     * @return the value count
     */
    @Description("The value count")
    long getValueCount();

    /**
     * @return the delta bytes
     */
    @Description("The delta bytes")
    long getDeltaBytes();

    /**
     * @return the delta compression ratio
     */
    @Description("The delta compression ratio")
    double getDeltaCompressionRatio();
}
