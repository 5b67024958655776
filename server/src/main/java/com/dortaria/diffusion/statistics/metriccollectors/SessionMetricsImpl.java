/*
 * Counts session and message statistics without locks. Each thread gets its own padded set of long
 * counters, and the sets are summed, or for the peak combined by maximum, when the values are
 * read. The public update methods fetch the calling thread's Data from the thread-local and change
 * only that instance, reading fields plainly and writing them in opaque or release mode.
 * GlobalView serves two purposes: it is the read side behind the metrics map, and it is the bean
 * registered with the management service. Decrementing open sessions also checks the combined
 * count and runs an optional callback when it reaches zero.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.metrics.SessionMetricsMXBean;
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
 * SessionMetrics interface implementation.
 */
@ThreadSafe
public final class SessionMetricsImpl
    extends AbstractMetricsImpl
    implements SimpleSessionMetrics {

    private static final String JMX_TYPE = "SessionMetrics";

    /**
     * Read side shared by the metrics map and the management bean. It is built with Data::new as
     * its factory and combines the per-thread Data instances field by field whenever a getter is
     * called.
     */
    private final GlobalView global = new GlobalView();
    /**
     * Each thread gets its own Data on first use, created by the global view's newThreadLocal.
     * Every update method writes only to the caller's instance, which is why the plain
     * read-then-write updates in DataFields need no compare-and-set.
     */
    private final FastThreadLocal<Data> threadLocal = FastThreadLocal.withInitial(global::newThreadLocal);

    /**
     * May be null, in which case reaching zero open sessions triggers nothing.
     */
    private final Consumer<SessionMetricsImpl> onZeroSessions;

    /**
     * Constructor.
     */
    public SessionMetricsImpl() {
        // No scope and no zero-sessions callback.
        this(null);
    }

    /**
     * Constructor with specified scope.
     *
     * @param scope an arbitrary name used to distinguish a particular set of collectors from
     *      other similar independent collectors.
     */
    SessionMetricsImpl(final String scope) {
        this(scope, null);
    }

    /**
     * Constructor with specified scope and callback.
     *
     * @param scope an arbitrary name used to distinguish a particular set of
     *      collectors from other similar independent collectors.
     * @param onZeroSessions This callback is called with this object when the number of
     *                       open sessions reaches zero.
     */
    SessionMetricsImpl(final String scope, final Consumer<SessionMetricsImpl> onZeroSessions) {
        // The collector is named with the fixed prefix "sessions" together with the scope, which
        // may be null.
        super("sessions", scope);
        this.onZeroSessions = onZeroSessions;
    }

    @Override
    protected Map<String, LongMetric> metricsMap() {
        // Capacity 10 covers the largest case: eight base entries plus the two billed ones. Each
        // value is a method reference, so a metric reads the live combined total each time it is
        // sampled rather than a snapshot taken here.
        final Map<String, LongMetric> result = new HashMap<>(10);
        result.put("open", global::getOpenSessions);
        result.put("connected", global::getConnectedSessions);
        result.put("peak", global::getPeakSessions);
        result.put("total", global::getTotalSessions);
        result.put("inbound_bytes", global::getInboundBytes);
        result.put("inbound_messages", global::getInboundMessages);
        result.put("outbound_bytes", global::getOutboundBytes);
        result.put("outbound_messages", global::getOutboundMessages);
        // The billed counters are exposed only when Message.billedCostCalculation returns
        // something other than 1 for Integer.MAX_VALUE. Otherwise the map holds just the eight
        // base entries, and the billed fields are still updated but never read.
        if (Message.billedCostCalculation(Integer.MAX_VALUE) != 1) {
            result.put("inbound_billed_messages", global::getInboundBilledMessages);
            result.put("outbound_billed_messages", global::getOutboundBilledMessages);
        }
        return result;
    }

    @Override
    public void incrementOpenSessions() {
        // The global view is passed in so the per-thread peak can be compared against the combined
        // open count right after this thread's increment.
        threadLocal.get().incrementOpenSessions(global);
    }

    @Override
    public void decrementOpenSessions() {
        // The per-thread open count can go below zero when a session is closed on a different
        // thread from the one that opened it. Only the sum across threads is meaningful.
        threadLocal.get().decrementOpenSessions();
        // The check reads the combined count after this thread's release write. The callback runs
        // on whichever thread sees zero, and it can run again each time the count later returns to
        // zero. If another thread opens a session concurrently, the zero may not be seen at all.
        if (onZeroSessions != null && global.getOpenSessions() == 0) {
            onZeroSessions.accept(this);
        }
    }

    @Override
    public void incrementConnectedSessions() {
        // Connected sessions are tracked separately from open ones and have no peak or total, only
        // a running count that may go negative per thread, like the open count.
        threadLocal.get().incrementConnectedSessions();
    }

    @Override
    public void decrementConnectedSessions() {
        threadLocal.get().decrementConnectedSessions();
    }

    @Override
    public void updateInboundMessages(long messageCount, long billedMessageCount, long bytesReceived) {
        // All three counts are added as given. Negative or overflowing arguments are not checked,
        // and a long counter wraps silently.
        threadLocal.get().updateInboundMessages(messageCount, billedMessageCount, bytesReceived);
    }

    @Override
    public void updateOutboundMessages(long messageCount, long billedMessageCount, long bytesSent) {
        threadLocal.get().updateOutboundMessages(messageCount, billedMessageCount, bytesSent);
    }

    @Override
    protected void registerMBean(final ManagementService mgts, final List<String> groupByKeys,
            final List<String> groupByValues) {
        // Registers the global view itself as the SessionMetricsMXBean, so the bean's getters read
        // the same combined values as the metrics map. Only the unregister call that follows
        // builds the matching identity.
        mgts.register(global, SessionMetricsMXBean.class, JMX_TYPE, getCollectorName(),
                additionalProperties(groupByKeys, groupByValues));
    }

    @Override
    protected void unregisterMBean(final ManagementService mgts, final List<String> groupByKeys,
            final List<String> groupByValues) {
        // Must be given the same group-by keys and values as the registration, because the
        // properties are rebuilt from them to identify the bean to remove.
        mgts.unregister(JMX_TYPE, getCollectorName(), additionalProperties(groupByKeys, groupByValues));
    }

    private static List<Pair<String, String>> additionalProperties(
            final List<String> groupByKeys,
            final List<String> groupByValues
    ) {
        // Pairs keys and values by index, so groupByValues must be at least as long as groupByKeys
        // or get throws IndexOutOfBoundsException. Entries whose value is null are dropped. For
        // keys ["a", "$b"] and values ["x", null], the result is one pair: the quoted key "a" with
        // the quoted value "x".
        return IntStream.range(0, groupByKeys.size())
                .filter(i -> groupByValues.get(i) != null)
                .mapToObj(i -> Pair.of(quoteProperty(groupByKeys.get(i)), ObjectName.quote(groupByValues.get(i))))
                .collect(Collectors.toList());
    }

    private static String quoteProperty(final String property) {
        // A key starting with "$" is passed through unquoted. Every other key, and every value, is
        // wrapped by ObjectName.quote, which adds surrounding double quotes and escapes characters
        // that would break the object name.
        if (property.startsWith("$")) {
            return property;
        }
        return ObjectName.quote(property);
    }

    private static final class GlobalView extends AbstractGlobalDataSet<Data> implements SessionMetricsMXBean {

        GlobalView() {
            super(Data::new);
        }

        @Override
        public long getOpenSessions() {
            // Acquire mode pairs with the release writes of the open field. This is the one count
            // whose zero value drives the callback in decrementOpenSessions.
            return sumAcquire(DataFields.OPEN);
        }

        @Override
        public long getConnectedSessions() {
            return sumOpaque(DataFields.CONNECTED);
        }

        @Override
        public long getPeakSessions() {
            // The peak is a per-thread high-water mark of the combined open count, so the combined
            // value is the largest of them, not their sum.
            return maxOpaque(DataFields.PEAK);
        }

        @Override
        public long getTotalSessions() {
            return sumOpaque(DataFields.TOTAL);
        }

        @Override
        public long getInboundBytes() {
            return sumOpaque(DataFields.INBOUND_BYTES);
        }

        @Override
        public long getInboundMessages() {
            return sumOpaque(DataFields.INBOUND_MESSAGES);
        }

        /**
         * Private and not part of SessionMetricsMXBean, so the billed count is reachable only
         * through the metrics map entry added in metricsMap.
         */
        private long getInboundBilledMessages() {
            return sumOpaque(DataFields.INBOUND_BILLED_MESSAGES);
        }

        @Override
        public long getOutboundBytes() {
            return sumOpaque(DataFields.OUTBOUND_BYTES);
        }

        @Override
        public long getOutboundMessages() {
            return sumOpaque(DataFields.OUTBOUND_MESSAGES);
        }

        private long getOutboundBilledMessages() {
            return sumOpaque(DataFields.OUTBOUND_BILLED_MESSAGES);
        }

        /**
         * Passes Math::max to reduceOpaque in place of the addition used by the sum helpers.
         */
        private long maxOpaque(VarHandle handle) {
            return reduceOpaque(handle, Math::max);
        }

    }

    private static abstract class DataFields extends AbstractGlobalDataSet.AbstractThreadLocalDataSet<Data> {

        /**
         * Each handle gives opaque or release access to one of the plain long fields below. Opaque
         * access makes every long write atomic, so readers on other threads never see a torn
         * value.
         */
        private static final VarHandle OPEN;
        private static final VarHandle CONNECTED;
        private static final VarHandle PEAK;
        private static final VarHandle TOTAL;
        private static final VarHandle INBOUND_BYTES;
        private static final VarHandle INBOUND_MESSAGES;
        private static final VarHandle INBOUND_BILLED_MESSAGES;
        private static final VarHandle OUTBOUND_BYTES;
        private static final VarHandle OUTBOUND_MESSAGES;
        private static final VarHandle OUTBOUND_BILLED_MESSAGES;

        static {
            try {

                final MethodHandles.Lookup lookup = MethodHandles.lookup();

                // The handles are looked up by field name. Renaming a field without changing its
                // string here makes class initialisation fail with the ExceptionInInitializerError
                // below.
                OPEN = lookup.findVarHandle(DataFields.class, "open", long.class);
                CONNECTED = lookup.findVarHandle(DataFields.class, "connected", long.class);
                PEAK = lookup.findVarHandle(DataFields.class, "peak", long.class);
                TOTAL = lookup.findVarHandle(DataFields.class, "total", long.class);
                INBOUND_BYTES = lookup.findVarHandle(DataFields.class, "inboundBytes", long.class);
                INBOUND_MESSAGES = lookup.findVarHandle(DataFields.class, "inboundMessages", long.class);
                INBOUND_BILLED_MESSAGES = lookup.findVarHandle(DataFields.class, "inboundBilledMessages", long.class);
                OUTBOUND_BYTES = lookup.findVarHandle(DataFields.class, "outboundBytes", long.class);
                OUTBOUND_MESSAGES = lookup.findVarHandle(DataFields.class, "outboundMessages", long.class);
                OUTBOUND_BILLED_MESSAGES = lookup.findVarHandle(DataFields.class, "outboundBilledMessages",
                    long.class);

            }
            catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * Plain fields, written only through the handles above. They are read directly because the
         * owning thread is the only one that writes them during normal updates.
         */
        private long open;
        private long connected;
        private long peak;
        private long total;
        private long inboundBytes;
        private long inboundMessages;
        private long inboundBilledMessages;
        private long outboundBytes;
        private long outboundMessages;
        private long outboundBilledMessages;

        protected DataFields(final Thread owner) {
            super(owner);
        }

        final void incrementOpenSessions(GlobalView global) {
            // The total counts every session ever opened on this thread and is never decremented.
            TOTAL.setOpaque(this, total + 1);
            // Open is written before the peak is computed so the new session is included in it.
            OPEN.setRelease(this, open + 1);
            // The peak is computed after the open write. For example, with this thread at open 2
            // and another thread at 3, the increment makes the combined count 6, and the peak
            // becomes max(old peak, 6).
            PEAK.setOpaque(this, Math.max(peak, global.getOpenSessions()));
        }

        final void decrementOpenSessions() {
            // Release mode, matching the acquire read in getOpenSessions, so a thread that sees
            // the lowered count also sees this thread's earlier writes.
            OPEN.setRelease(this, open - 1);
        }

        final void incrementConnectedSessions() {
            CONNECTED.setOpaque(this, connected + 1);
        }

        final void decrementConnectedSessions() {
            // No lower bound is enforced.
            CONNECTED.setOpaque(this, connected - 1);
        }

        final void updateInboundMessages(long messageCount, long billedMessageCount, long bytesReceived) {
            INBOUND_MESSAGES.setOpaque(this, inboundMessages + messageCount);
            INBOUND_BILLED_MESSAGES.setOpaque(this, inboundBilledMessages + billedMessageCount);
            INBOUND_BYTES.setOpaque(this, inboundBytes + bytesReceived);
        }

        final void updateOutboundMessages(long messageCount, long billedMessageCount, long bytesSent) {
            // Same pattern as the inbound update. Each counter is read plainly and written back
            // opaquely by the owning thread, so concurrent calls from two threads on one instance
            // would lose updates.
            OUTBOUND_MESSAGES.setOpaque(this, outboundMessages + messageCount);
            OUTBOUND_BILLED_MESSAGES.setOpaque(this, outboundBilledMessages + billedMessageCount);
            OUTBOUND_BYTES.setOpaque(this, outboundBytes + bytesSent);
        }

        protected final void addAllFields(DataFields existing) {
            // Merges another set's counters into this one. Every field is added except the peak,
            // which takes the larger value. For example, open 3 with existing −1 becomes 2, and
            // peaks 4 and 6 give 6. The existing instance is left unchanged.
            OPEN.setRelease(this, open + existing.open);
            CONNECTED.setOpaque(this, connected + existing.connected);
            PEAK.setOpaque(this, Math.max(peak, existing.peak));
            TOTAL.setOpaque(this, total + existing.total);
            INBOUND_BYTES.setOpaque(this, inboundBytes + existing.inboundBytes);
            INBOUND_MESSAGES.setOpaque(this, inboundMessages + existing.inboundMessages);
            INBOUND_BILLED_MESSAGES.setOpaque(this, inboundBilledMessages + existing.inboundBilledMessages);
            OUTBOUND_BYTES.setOpaque(this, outboundBytes + existing.outboundBytes);
            OUTBOUND_MESSAGES.setOpaque(this, outboundMessages + existing.outboundMessages);
            OUTBOUND_BILLED_MESSAGES.setOpaque(this, outboundBilledMessages + existing.outboundBilledMessages);
        }

    }

    /**
     * Concrete per-thread set. It declares the padding after the inherited counters and supplies
     * the typed addAll used by the base data set.
     */
    private static final class Data extends DataFields {

        // Unused padding bytes after the counters, to reduce false sharing with
        // neighbouring objects.

        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad00;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad01;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad02;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad03;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad04;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad05;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad06;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad07;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad08;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad09;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad0a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad0b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad0c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad0d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad0e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad0f;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad10;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad11;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad12;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad13;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad14;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad15;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad16;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad17;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad18;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad19;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad1a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad1b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad1c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad1d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad1e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad1f;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad20;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad21;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad22;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad23;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad24;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad25;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad26;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad27;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad28;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad29;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad2a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad2b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad2c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad2d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad2e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad2f;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad30;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad31;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad32;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad33;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad34;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad35;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad36;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad37;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad38;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad39;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad3a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad3b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad3c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad3d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad3e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad3f;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad40;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad41;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad42;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad43;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad44;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad45;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad46;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad47;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad48;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad49;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad4a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad4b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad4c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad4d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad4e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad4f;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad50;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad51;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad52;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad53;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad54;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad55;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad56;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad57;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad58;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad59;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad5a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad5b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad5c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad5d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad5e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad5f;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad60;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad61;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad62;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad63;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad64;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad65;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad66;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad67;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad68;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad69;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad6a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad6b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad6c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad6d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad6e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad6f;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad70;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad71;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad72;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad73;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad74;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad75;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad76;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad77;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad78;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad79;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad7a;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad7b;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad7c;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad7d;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad7e;
        @SuppressFBWarnings("UUF_UNUSED_FIELD")
        byte pad7f;

        /**
         * The owner thread is handed to the base class with each instance.
         */
        Data(Thread owner) {
            super(owner);
        }

        @Override
        void addAll(Data existing) {
            // Delegates to DataFields, which holds the counter fields and their handles.
            addAllFields(existing);
        }

    }

}
