/*
 * Counts topic activity without contention: each thread that records a metric updates its own
 * padded Data instance, and readers get totals by summing every thread's instance through the
 * shared GlobalView. Every public recording method fetches the calling thread's Data from the
 * thread local and does a plain read followed by an opaque store. That pairing is not atomic, so a
 * given Data must only be written by one thread. GlobalView both feeds the named metrics map and
 * is the object registered with the management service, so both see the same sums.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.TopicMetricsMXBean;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.tuple.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

/**
 * A collector for topic metrics.
 */
@ThreadSafe
public final class TopicMetricsImpl extends AbstractMetricsImpl implements SimpleTopicMetrics, ServerTopicCount {
    /**
     * Used for both registration and unregistration, so the two calls name the same bean type.
     */
    private static final String JMX_TYPE = "TopicMetrics";

    /**
     * Single shared reader over all per-thread data sets; it is also the factory for them.
     */
    private final GlobalView global = new GlobalView();

    /**
     * Gives each calling thread its own Data, created through the global view, so recording never
     * writes another thread's counters.
     */
    private final FastThreadLocal<Data> threadLocal = FastThreadLocal.withInitial(global::newThreadLocal);

    /**
     * Constructor.
     */
    public TopicMetricsImpl() {
        // A null collector name is the only case in which getTopicCount answers rather than
        // throwing.
        this(null);
    }

    /* package */ TopicMetricsImpl(String collectorName) {
        super("topics", collectorName);
    }

    /**
     * Each entry is a method reference, not a captured value, so a metric is summed across threads
     * at the moment it is read. Adding a counter means adding it here, in GlobalView, in
     * DataFields and in addAllFields.
     */
    @Override
    protected Map<String, LongMetric> metricsMap() {
        final Map<String, LongMetric> result = new HashMap<>(14);
        result.put("count", global::getCount);
        result.put("total", global::getTotal);
        result.put("subscriptions", global::getSubscriptions);
        result.put("subscribers", global::getSubscribers);
        result.put("bytes", global::getBytes);
        result.put("persistence_bytes", global::getPersistenceBytes);
        result.put("subscriber_updates", global::getSubscriberUpdates);
        result.put("subscriber_update_bytes", global::getSubscriberUpdateBytes);
        result.put("subscriber_update_compressed_bytes", global::getSubscriberUpdateCompressedBytes);
        result.put("value_updates", global::getValueUpdates);
        result.put("delta_updates", global::getDeltaUpdates);
        result.put("value_bytes", global::getValueBytes);
        result.put("delta_bytes", global::getDeltaBytes);
        result.put("values", global::getValueCount);
        return result;
    }


    /**
     * Read side of the collector; each getter passes one field's VarHandle to the inherited
     * sumOpaque.
     */
    private static final class GlobalView
            extends AbstractGlobalDataSet<Data>
            implements TopicMetricsMXBean {

        GlobalView() {
            // Data::new is the factory for per-thread sets, so every thread's set carries the
            // padding.
            super(Data::new);
        }

        @Override
        public long getCount() {
            // A thread may decrement a topic another thread incremented, so one thread's count can
            // go negative; only the sum is meaningful.
            return sumOpaque(DataFields.COUNT);
        }

        @Override
        public long getTotal() {
            return sumOpaque(DataFields.TOTAL);
        }

        @Override
        public long getSubscriptions() {
            return sumOpaque(DataFields.SUBSCRIPTIONS);
        }

        @Override
        public long getSubscribers() {
            return sumOpaque(DataFields.SUBSCRIBERS);
        }

        @Override
        public long getBytes() {
            return sumOpaque(DataFields.BYTES);
        }

        @Override
        public long getPersistenceBytes() {
            return sumOpaque(DataFields.PERSISTENCE_BYTES);
        }

        @Override
        public long getSubscriberUpdates() {
            return sumOpaque(DataFields.SUBSCRIBER_UPDATES);
        }

        @Override
        public long getSubscriberUpdateBytes() {
            return sumOpaque(DataFields.SUBSCRIBER_UPDATE_BYTES);
        }

        @Override
        public long getSubscriberUpdateCompressedBytes() {
            return sumOpaque(DataFields.SUBSCRIBER_UPDATE_COMPRESSED_BYTES);
        }

        @Override
        public long getValueUpdates() {
            return sumOpaque(DataFields.VALUE_UPDATES);
        }

        @Override
        public long getDeltaUpdates() {
            return sumOpaque(DataFields.DELTA_UPDATES);
        }

        @Override
        public long getValueBytes() {
            return sumOpaque(DataFields.VALUE_BYTES);
        }

        @Override
        public long getValueCount() {
            return sumOpaque(DataFields.VALUE_COUNT);
        }

        @Override
        public long getDeltaBytes() {
            return sumOpaque(DataFields.DELTA_BYTES);
        }

        @Override
        public double getDeltaCompressionRatio() {
            // Worked example: 1000 value bytes and 250 delta bytes give 1 - 250/1000 = 0.75.
            final long vb = getValueBytes();
            // With no value bytes the division would yield infinity or NaN, so the ratio is
            // reported as zero instead.
            if (vb == 0L) {
                return 0.0D;
            }
            return 1.0D - (double) getDeltaBytes() / vb;
        }
    }

    @Override
    public void incrementCount() {
        // Raises both the live count and the running total; see DataFields.incrementCount.
        this.threadLocal.get().incrementCount();
    }

    @Override
    public void decrementCount() {
        this.threadLocal.get().decrementCount();
    }

    @Override
    public void addMultiplexerMetrics(long nSubscriptions,
                                      long nSubscribers,
                                      long nSubscriberUpdates,
                                      long nSubscriberUpdateBytes,
                                      long nSubscriberUpdateCompressedBytes) {
        // The five amounts are added to running sums, not stored, so callers pass increments.
        this.threadLocal.get()
                        .addMultiplexerMetrics(nSubscriptions, nSubscribers, nSubscriberUpdates,
                                               nSubscriberUpdateBytes, nSubscriberUpdateCompressedBytes);
    }

    @Override
    public void addBytes(long numBytes) {
        this.threadLocal.get().addBytes(numBytes);
    }

    @Override
    public void addPersistenceBytes(long numBytes) {
        this.threadLocal.get().addPersistenceBytes(numBytes);
    }

    @Override
    public void addValueUpdate(int valueLength, int deltaLength) {
        this.threadLocal.get().addValueUpdate(valueLength, deltaLength);
    }

    @Override
    public void addDeltaUpdate(int valueLength, int deltaLength) {
        this.threadLocal.get().addDeltaUpdate(valueLength, deltaLength);
    }

    @Override
    public long getTopicCount() {
        // Only the unnamed collector reports a server-wide topic count; a named collector throws.
        if (getCollectorName() != null) {
            throw new UnsupportedOperationException();
        }
        return this.global.getCount();
    }

    @Override
    public void applyToDifference(TopicMetrics other,
                                  Consumer<TopicMetrics> onlyInThis,
                                  Consumer<TopicMetrics> onlyInOther) {
        // The helper takes its arguments in a different order, each object next to its own
        // consumer; keep that pairing if the call changes.
        CompositeTopicMetrics.applyToDifference(this, onlyInThis, other, onlyInOther);
    }

    @Override
    public void addValues(int numValues) {
        this.threadLocal.get().addValues(numValues);
    }

    @Override
    protected void registerMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues) {
        // The global view is registered, so management reads reach the same thread sums as
        // metricsMap.
        management.register(
            this.global,
            TopicMetricsMXBean.class,
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(groupByKeys, groupByValues));
    }

    @Override
    protected void unregisterMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues) {
        // The bean is found by type, collector name and properties, so the group-by lists must
        // match those used at registration.
        management.unregister(
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(groupByKeys, groupByValues));
    }

    private static List<Pair<String, String>> additionalProperties(
        List<String> groupByKeys,
        List<String> groupByValues) {
        // Pairs the i-th key with the i-th value; a values list shorter than the keys throws
        // IndexOutOfBoundsException.
        return IntStream.range(0, groupByKeys.size())
            .mapToObj(i -> quoteProperty(groupByKeys.get(i), groupByValues.get(i)))
            .collect(Collectors.toList());
    }

    private static Pair<String, String> quoteProperty(
        String key,
        String value) {
        // The "type" key is renamed and its value left unquoted; any other key keeps its name and
        // has its value quoted.
        if ("type".equals(key)) {
            return Pair.of("Topic Type", value);
        }
        // ObjectName.quote wraps the value in quotes and escapes characters special in object
        // names, so arbitrary group values stay legal.
        return Pair.of(key, ObjectName.quote(value));
    }


    /**
     * Holds the fourteen counters and their handles apart from the padding subclass, so the field
     * lookups name this class.
     */
    private abstract static class DataFields
            extends AbstractGlobalDataSet.AbstractThreadLocalDataSet<Data> {

        /**
         * One handle per counter field, used for opaque writes by the owner and opaque reads by
         * the summing view.
         */
        private static final VarHandle COUNT;
        private static final VarHandle SUBSCRIPTIONS;
        private static final VarHandle SUBSCRIBERS;
        private static final VarHandle BYTES;
        private static final VarHandle TOTAL;
        private static final VarHandle SUBSCRIBER_UPDATES;
        private static final VarHandle SUBSCRIBER_UPDATE_BYTES;
        private static final VarHandle SUBSCRIBER_UPDATE_COMPRESSED_BYTES;
        private static final VarHandle PERSISTENCE_BYTES;
        private static final VarHandle VALUE_UPDATES;
        private static final VarHandle DELTA_UPDATES;
        private static final VarHandle VALUE_BYTES;
        private static final VarHandle DELTA_BYTES;
        private static final VarHandle VALUE_COUNT;

        /**
         * Only the owner thread writes these, by plain read then opaque store; other threads read
         * them through the handles.
         */
        private long count;
        private long subscriptions;
        private long subscribers;
        private long bytes;
        private long persistenceBytes;
        private long total;
        private long subscriberUpdates;
        private long subscriberUpdateBytes;
        private long subscriberUpdateCompressedBytes;
        private long valueUpdates;
        private long deltaUpdates;
        private long valueBytes;
        private long deltaBytes;
        private long valueCount;

        protected DataFields(Thread owner) {
            super(owner);
        }

        final void incrementCount() {
            // Total only ever grows while count is net: three increments and one decrement leave
            // count 2 and total 3.
            COUNT.setOpaque(this, this.count + 1L);
            TOTAL.setOpaque(this, this.total + 1L);
        }

        final void decrementCount() {
            // Total is deliberately left alone, so it keeps counting every topic ever added.
            COUNT.setOpaque(this, this.count - 1L);
        }

        final void addMultiplexerMetrics(long nSubscriptions,
                                         long nSubscribers,
                                         long nSubscriberUpdates,
                                         long nSubscriberUpdateBytes,
                                         long nSubscriberUpdateCompressedBytes) {
            SUBSCRIPTIONS.setOpaque(this, this.subscriptions + nSubscriptions);
            SUBSCRIBERS.setOpaque(this, this.subscribers + nSubscribers);
            SUBSCRIBER_UPDATES.setOpaque(this, this.subscriberUpdates + nSubscriberUpdates);
            SUBSCRIBER_UPDATE_BYTES.setOpaque(this, this.subscriberUpdateBytes + nSubscriberUpdateBytes);
            SUBSCRIBER_UPDATE_COMPRESSED_BYTES
                    .setOpaque(this, this.subscriberUpdateCompressedBytes + nSubscriberUpdateCompressedBytes);
        }

        final void addBytes(long numBytes) {
            BYTES.setOpaque(this, this.bytes + numBytes);
        }

        final void addPersistenceBytes(long numBytes) {
            PERSISTENCE_BYTES.setOpaque(this, this.persistenceBytes + numBytes);
        }

        final void addValueUpdate(int valueLength, int deltaLength) {
            VALUE_UPDATES.setOpaque(this, this.valueUpdates + 1L);
            // The int lengths widen to long before the add.
            VALUE_BYTES.setOpaque(this, this.valueBytes + valueLength);
            DELTA_BYTES.setOpaque(this, this.deltaBytes + deltaLength);
        }

        final void addDeltaUpdate(int valueLength, int deltaLength) {
            // Same byte accounting as addValueUpdate; only the update counter differs.
            DELTA_UPDATES.setOpaque(this, this.deltaUpdates + 1L);
            VALUE_BYTES.setOpaque(this, this.valueBytes + valueLength);
            DELTA_BYTES.setOpaque(this, this.deltaBytes + deltaLength);
        }

        final void addValues(int numValues) {
            VALUE_COUNT.setOpaque(this, this.valueCount + numValues);
        }

        /**
         * Folds every counter of another set into this one, field by field, with the same opaque
         * stores; a new counter left out here would be lost in the merge.
         */
        protected final void addAllFields(DataFields existing) {
            COUNT.setOpaque(this, this.count + existing.count);
            SUBSCRIPTIONS.setOpaque(this, this.subscriptions + existing.subscriptions);
            SUBSCRIBERS.setOpaque(this, this.subscribers + existing.subscribers);
            BYTES.setOpaque(this, this.bytes + existing.bytes);
            PERSISTENCE_BYTES.setOpaque(this, this.persistenceBytes + existing.persistenceBytes);
            TOTAL.setOpaque(this, this.total + existing.total);
            SUBSCRIBER_UPDATES.setOpaque(this, this.subscriberUpdates + existing.subscriberUpdates);
            SUBSCRIBER_UPDATE_BYTES.setOpaque(this, this.subscriberUpdateBytes + existing.subscriberUpdateBytes);
            SUBSCRIBER_UPDATE_COMPRESSED_BYTES
                    .setOpaque(this, this.subscriberUpdateCompressedBytes + existing.subscriberUpdateCompressedBytes);
            VALUE_UPDATES.setOpaque(this, this.valueUpdates + existing.valueUpdates);
            DELTA_UPDATES.setOpaque(this, this.deltaUpdates + existing.deltaUpdates);
            VALUE_BYTES.setOpaque(this, this.valueBytes + existing.valueBytes);
            DELTA_BYTES.setOpaque(this, this.deltaBytes + existing.deltaBytes);
            VALUE_COUNT.setOpaque(this, this.valueCount + existing.valueCount);
        }

        static {
            try {
                final MethodHandles.Lookup l = MethodHandles.lookup();
                // Fields are looked up by name, so renaming a field without its string here fails
                // class initialization.
                COUNT = l.findVarHandle(DataFields.class, "count", long.class);
                SUBSCRIPTIONS = l.findVarHandle(DataFields.class, "subscriptions", long.class);
                SUBSCRIBERS = l.findVarHandle(DataFields.class, "subscribers", long.class);
                BYTES = l.findVarHandle(DataFields.class, "bytes", long.class);
                PERSISTENCE_BYTES = l.findVarHandle(DataFields.class, "persistenceBytes", long.class);
                TOTAL = l.findVarHandle(DataFields.class, "total", long.class);
                SUBSCRIBER_UPDATES = l.findVarHandle(DataFields.class, "subscriberUpdates", long.class);
                SUBSCRIBER_UPDATE_BYTES = l.findVarHandle(DataFields.class, "subscriberUpdateBytes", long.class);
                SUBSCRIBER_UPDATE_COMPRESSED_BYTES = l.findVarHandle(
                        DataFields.class,
                        "subscriberUpdateCompressedBytes",
                        long.class);
                VALUE_UPDATES = l.findVarHandle(DataFields.class, "valueUpdates", long.class);
                DELTA_UPDATES = l.findVarHandle(DataFields.class, "deltaUpdates", long.class);
                VALUE_BYTES = l.findVarHandle(DataFields.class, "valueBytes", long.class);
                DELTA_BYTES = l.findVarHandle(DataFields.class, "deltaBytes", long.class);
                VALUE_COUNT = l.findVarHandle(DataFields.class, "valueCount", long.class);
            } catch (ReflectiveOperationException e) {
                // Wraps the lookup failure so the class cannot be used half initialized.
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /**
     * Padding fields keep each thread's counters apart from neighbouring objects.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    private static final class Data extends DataFields {
        /**
         * Sixteen groups of eight bytes, 128 in all; they carry no data.
         */
        byte b00;
        byte b01;
        byte b02;
        byte b03;
        byte b04;
        byte b05;
        byte b06;
        byte b07;

        byte b08;
        byte b09;
        byte b0a;
        byte b0b;
        byte b0c;
        byte b0d;
        byte b0e;
        byte b0f;

        byte b10;
        byte b11;
        byte b12;
        byte b13;
        byte b14;
        byte b15;
        byte b16;
        byte b17;

        byte b18;
        byte b19;
        byte b1a;
        byte b1b;
        byte b1c;
        byte b1d;
        byte b1e;
        byte b1f;

        byte b20;
        byte b21;
        byte b22;
        byte b23;
        byte b24;
        byte b25;
        byte b26;
        byte b27;

        byte b28;
        byte b29;
        byte b2a;
        byte b2b;
        byte b2c;
        byte b2d;
        byte b2e;
        byte b2f;

        byte b30;
        byte b31;
        byte b32;
        byte b33;
        byte b34;
        byte b35;
        byte b36;
        byte b37;

        byte b38;
        byte b39;
        byte b3a;
        byte b3b;
        byte b3c;
        byte b3d;
        byte b3e;
        byte b3f;

        byte b40;
        byte b41;
        byte b42;
        byte b43;
        byte b44;
        byte b45;
        byte b46;
        byte b47;

        byte b48;
        byte b49;
        byte b4a;
        byte b4b;
        byte b4c;
        byte b4d;
        byte b4e;
        byte b4f;

        byte b50;
        byte b51;
        byte b52;
        byte b53;
        byte b54;
        byte b55;
        byte b56;
        byte b57;

        byte b58;
        byte b59;
        byte b5a;
        byte b5b;
        byte b5c;
        byte b5d;
        byte b5e;
        byte b5f;

        byte b60;
        byte b61;
        byte b62;
        byte b63;
        byte b64;
        byte b65;
        byte b66;
        byte b67;

        byte b68;
        byte b69;
        byte b6a;
        byte b6b;
        byte b6c;
        byte b6d;
        byte b6e;
        byte b6f;

        byte b70;
        byte b71;
        byte b72;
        byte b73;
        byte b74;
        byte b75;
        byte b76;
        byte b77;

        byte b78;
        byte b79;
        byte b7a;
        byte b7b;
        byte b7c;
        byte b7d;
        byte b7e;
        byte b7f;

        /**
         * The owner thread is handed to the base data set.
         */
        Data(Thread owner) {
            super(owner);
        }

        @Override
        void addAll(Data existing) {
            addAllFields(existing);
        }
    }
}
