/*
 * Holds counters for topic statistics, kept in LongAdderMetric fields that callers update
 * concurrently. The superclass reads them by exported name through metricsMap, and registerMBean
 * publishes them as a JMX MXBean whose name is built from the collector name and group-by labels.
 * An instance with no collector name represents the whole server and is the only one that answers
 * getTopicCount. Register and unregister build the same name from the same inputs, so one undoes
 * the other.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.TopicMetricsMXBean;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link SimpleTopicMetrics}.
 * <P/>
 * This provides topic details for use both for global server metrics, and for
 * metrics grouped and filtered according to user-defined {@link
 * TopicMetricCollector} instances.
 */
@ThreadSafe
public final class TopicMetricsImpl extends AbstractMetricsImpl implements SimpleTopicMetrics, ServerTopicCount {
    /**
     * Used for both registration and unregistration, so the JMX names match.
     */
    private static final String JMX_TYPE = "TopicMetrics";

    /**
     * Current topic count; goes up and down, unlike total.
     */
    private final LongAdderMetric count = new LongAdderMetric();
    private final LongAdderMetric subscriptions = new LongAdderMetric();
    private final LongAdderMetric subscribers = new LongAdderMetric();
    private final LongAdderMetric bytes = new LongAdderMetric();
    private final LongAdderMetric persistenceBytes = new LongAdderMetric();
    /**
     * Only ever incremented, alongside count, so it counts every topic ever added.
     */
    private final LongAdderMetric total = new LongAdderMetric();
    /**
     * These three take the amounts passed to addMultiplexerMetrics.
     */
    private final LongAdderMetric subscriberUpdates = new LongAdderMetric();
    private final LongAdderMetric subscriberUpdateBytes = new LongAdderMetric();
    private final LongAdderMetric subscriberUpdateCompressedBytes = new LongAdderMetric();
    /**
     * Counts of value and delta updates; the byte sums below are added to by both kinds.
     */
    private final LongAdderMetric valueUpdates = new LongAdderMetric();
    private final LongAdderMetric deltaUpdates = new LongAdderMetric();
    private final LongAdderMetric valueBytes = new LongAdderMetric();
    private final LongAdderMetric deltaBytes = new LongAdderMetric();
    /**
     * Exported under the name "values" and added to by addValues.
     */
    private final LongAdderMetric valueCount = new LongAdderMetric();

    /**
     * Construct with default settings.
     */
    public TopicMetricsImpl() {
        // A null collector name marks the whole-server instance, the only one for which
        // getTopicCount works.
        this(null);
    }

    /**
     * Construct with a collector name.
     * @param collectorName the name of the collector
     */
    TopicMetricsImpl(String collectorName) {
        super("topics", collectorName);
    }

    @Override
    protected Map<String, LongMetric> metricsMap() {
        Map<String, LongMetric> result = new HashMap<>(13);
        // The keys are the names under which each counter is exported.
        result.put("count", count);
        result.put("total", total);
        result.put("subscriptions", subscriptions);
        result.put("subscribers", subscribers);
        result.put("bytes", bytes);
        result.put("persistence_bytes", persistenceBytes);
        result.put("subscriber_updates", subscriberUpdates);
        result.put("subscriber_update_bytes", subscriberUpdateBytes);
        result.put("subscriber_update_compressed_bytes", subscriberUpdateCompressedBytes);
        result.put("value_updates", valueUpdates);
        result.put("delta_updates", deltaUpdates);
        result.put("value_bytes", valueBytes);
        result.put("delta_bytes", deltaBytes);
        result.put("values", valueCount);

        return result;
    }

    /**
     * Count and total move together on add, but only count falls on remove; adding three topics
     * and removing one gives count 2 and total 3.
     */
    @Override
    public void incrementCount() {
        count.increment();
        total.increment();
    }

    @Override
    public void decrementCount() {
        count.decrement();
    }

    /**
     * Each argument is added as given, so callers pass amounts to add rather than new totals.
     */
    @Override
    public void addMultiplexerMetrics(
        long nSubscriptions,
        long nSubscribers,
        long nSubscriberUpdates,
        long nSubscriberUpdateBytes,
        long nSubscriberUpdateCompressedBytes) {
        subscriptions.add(nSubscriptions);
        subscribers.add(nSubscribers);
        subscriberUpdates.add(nSubscriberUpdates);
        subscriberUpdateBytes.add(nSubscriberUpdateBytes);
        subscriberUpdateCompressedBytes.add(nSubscriberUpdateCompressedBytes);
    }

    @Override
    public void addBytes(long i) {
        bytes.add(i);
    }

    @Override
    public void addPersistenceBytes(long i) {
        persistenceBytes.add(i);
    }

    /**
     * Both update kinds add to the value and delta byte sums; only the per-kind counter differs.
     * These sums drive the delta compression ratio.
     */
    @Override
    public void addValueUpdate(int valueLength, int deltaLength) {
        valueUpdates.increment();
        valueBytes.add(valueLength);
        deltaBytes.add(deltaLength);
    }

    @Override
    public void addDeltaUpdate(int valueLength, int deltaLength) {
        deltaUpdates.increment();
        valueBytes.add(valueLength);
        deltaBytes.add(deltaLength);
    }

    /**
     * Collector-scoped instances throw, so callers must hold the whole-server instance.
     */
    @Override
    public long getTopicCount() {
        if (getCollectorName() != null) {
            // Only the whole-server statistics maintain the topic count
            throw new UnsupportedOperationException();
        }

        return count.longValue();
    }

    /**
     * Delegates to CompositeTopicMetrics with this instance as the first side.
     */
    @Override
    public void applyToDifference(
        TopicMetrics other,
        Consumer<TopicMetrics> onlyInThis,
        Consumer<TopicMetrics> onlyInOther) {
        CompositeTopicMetrics.applyToDifference(
            this,
            onlyInThis,
            other,
            onlyInOther);
    }

    @Override
    public void addValues(int newValuesCount) {
        valueCount.add(newValuesCount);
    }

    /**
     * Each registration creates a new bean that reads the live counters, so JMX values are never
     * stale copies.
     */
    @Override
    protected void registerMBean(ManagementService management, List<String> groupByKeys, List<String> groupByValues) {
        management.register(
            new MBeanImpl(),
            TopicMetricsMXBean.class,
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(groupByKeys, groupByValues));
    }

    /**
     * Must be called with the same keys and values used at registration, or a different name is
     * built.
     */
    @Override
    protected void unregisterMBean(ManagementService management, List<String> groupByKeys, List<String> groupByValues) {
        management.unregister(
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(groupByKeys, groupByValues));
    }

    /**
     * Constructs the additional properties for the given grouping values.
     *
     * @param groupByKeys the keys to group by.
     * @param groupByValues the values to group metrics by.
     * @return the key and value pairs.
     */
    private static List<Pair<String, String>> additionalProperties(List<String> groupByKeys, List<String> groupByValues) {
        // Gives one pair per key, with none dropped for null values; groupByValues must be at
        // least as long as groupByKeys.
        return IntStream.range(0, groupByKeys.size())
            .mapToObj(i -> quoteProperty(groupByKeys.get(i), groupByValues.get(i)))
            .collect(Collectors.toList());
    }

    /**
     * Select property quoting.
     *
     * @param k the key of the property.
     * @param v the value of the property.
     * @return a property to be formatted as a JMX key and value as appropriate for the type of value.
     */
    private static Pair<String, String> quoteProperty(String k, String v) {
        // The key "type" is exported as "Topic Type" with its value unquoted; any other key keeps
        // its name and its value is quoted with ObjectName.quote, e.g. ("path", a/b) becomes
        // ("path", "a/b" in quotes).
        if ("type".equals(k)) {
            return Pair.of("Topic Type", v);
        }
        else {
            return Pair.of(k, ObjectName.quote(v));
        }
    }

    // -----------------------------------------------------------------------
    // MXBean implementation
    // -----------------------------------------------------------------------

    private class MBeanImpl implements TopicMetricsMXBean {
        @Override
        public long getCount() {
            return count.longValue();
        }

        @Override
        public long getTotal() {
            return total.longValue();
        }

        @Override
        public long getSubscriptions() {
            return subscriptions.longValue();
        }

        @Override
        public long getSubscribers() {
            return subscribers.longValue();
        }

        @Override
        public long getBytes() {
            return bytes.longValue();
        }

        @Override
        public long getPersistenceBytes() {
            return persistenceBytes.longValue();
        }

        @Override
        public long getSubscriberUpdates() {
            return subscriberUpdates.longValue();
        }

        @Override
        public long getSubscriberUpdateBytes() {
            return subscriberUpdateBytes.longValue();
        }

        @Override
        public long getSubscriberUpdateCompressedBytes() {
            return subscriberUpdateCompressedBytes.longValue();
        }

        @Override
        public long getValueUpdates() {
            return valueUpdates.longValue();
        }

        @Override
        public long getDeltaUpdates() {
            return deltaUpdates.longValue();
        }

        @Override
        public long getValueBytes() {
            return valueBytes.longValue();
        }

        @Override
        public long getValueCount() {
            return valueCount.longValue();
        }

        @Override
        public long getDeltaBytes() {
            return deltaBytes.longValue();
        }

        /**
         * One minus delta bytes over value bytes: 1000 value bytes and 250 delta bytes give 0.75.
         * With no value bytes the ratio is 0.0, avoiding a division by zero.
         */
        @Override
        public double getDeltaCompressionRatio() {
            long vb = getValueBytes();
            if (vb == 0) {
                return 0.0;
            }
            else {
                return 1.0 - (double) getDeltaBytes() / vb;
            }
        }
    }
}
