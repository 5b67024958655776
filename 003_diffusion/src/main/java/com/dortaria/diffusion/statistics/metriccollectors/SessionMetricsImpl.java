package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.metrics.SessionMetricsMXBean;
import com.dortaria.diffusion.statistics.LongAccumulatorMetric;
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
 * Implementation of {@link SimpleSessionMetrics}.
 * <P/>
 * This provides session details for use both for global server metrics, and
 * for metrics grouped and filtered according to user-defined {@link
 * SessionMetricCollector} instances.
 */
@ThreadSafe
public final class SessionMetricsImpl extends AbstractMetricsImpl implements SimpleSessionMetrics {
    private static final String JMX_TYPE = "SessionMetrics";

    /**
     * This is null unless the collector removes metrics with no matches.
     */
    private final Consumer<SessionMetricsImpl> onZeroSessions;

    private final LongAdderMetric open = new LongAdderMetric();
    private final LongAdderMetric connected = new LongAdderMetric();
    /**
     * Holds the highest open count seen, starting from 0.
     */
    private final LongAccumulatorMetric peak = new LongAccumulatorMetric(Long::max, 0L);
    private final LongAdderMetric total = new LongAdderMetric();
    private final LongAdderMetric inboundBytes = new LongAdderMetric();
    private final LongAdderMetric inboundMessages = new LongAdderMetric();
    private final LongAdderMetric inboundBilledMessages = new LongAdderMetric();
    private final LongAdderMetric outboundBytes = new LongAdderMetric();
    private final LongAdderMetric outboundMessages = new LongAdderMetric();
    private final LongAdderMetric outboundBilledMessages = new LongAdderMetric();

    /**
     * Construct with default settings.
     */
    public SessionMetricsImpl() {
        this(null);
    }

    /**
     * Construct with a collector name.
     * @param collectorName the name of the collector
     */
    SessionMetricsImpl(String collectorName) {
        this(collectorName, null);
    }

    /**
     * Construct with a collector name and a callback for when no sessions are open.
     *
     * @param collectorName passed to superclass
     * @param onZeroSessions called when the number of open sessions falls to zero, may be null
     */
    SessionMetricsImpl(String collectorName, Consumer<SessionMetricsImpl> onZeroSessions) {
        super("sessions", collectorName);
        this.onZeroSessions = onZeroSessions;
    }

    @Override
    protected Map<String, LongMetric> metricsMap() {
        Map<String, LongMetric> result = new HashMap<>();
        result.put("open", open);
        result.put("connected", connected);
        result.put("peak", peak);
        result.put("total", total);
        result.put("inbound_bytes", inboundBytes);
        result.put("inbound_messages", inboundMessages);
        result.put("outbound_bytes", outboundBytes);
        result.put("outbound_messages", outboundMessages);
        // The billed counters are always updated by updateInbound/OutboundMessages. They are only
        // published when billedCostCalculation(Integer.MAX_VALUE) is not 1.
        if (Message.billedCostCalculation(Integer.MAX_VALUE) != 1) {
            result.put("inbound_billed_messages", inboundBilledMessages);
            result.put("outbound_billed_messages", outboundBilledMessages);
        }

        return result;
    }

    @Override
    public void incrementOpenSessions() {
        // Total only ever grows. Peak is sampled after the increment, so it includes this session.
        total.increment();
        open.increment();
        peak.accumulate(open.longValue());
    }

    @Override
    public void decrementOpenSessions() {
        open.decrement();
        // Fires each time the count returns to zero, so it can fire more than once if sessions
        // reopen.
        if (onZeroSessions != null && open.longValue() == 0) {
            onZeroSessions.accept(this);
        }
    }

    @Override
    public void incrementConnectedSessions() {
        connected.increment();
    }

    @Override
    public void decrementConnectedSessions() {
        connected.decrement();
    }

    @Override
    public void updateInboundMessages(long messageCount,
                                      long billedMessageCount,
                                      long bytesReceived) {
        inboundMessages.add(messageCount);
        inboundBilledMessages.add(billedMessageCount);
        inboundBytes.add(bytesReceived);
    }

    @Override
    public void updateOutboundMessages(long messageCount,
                                       long billedMessageCount,
                                       long bytesSent) {
        outboundMessages.add(messageCount);
        outboundBilledMessages.add(billedMessageCount);
        outboundBytes.add(bytesSent);
    }

    /**
     * The properties must be built exactly as in unregisterMBean, or the unregister will not match
     * the registered name.
     */
    @Override
    protected void registerMBean(ManagementService management, List<String> groupByKeys, List<String> groupByValues) {
        management.register(
            new MBeanImpl(),
            SessionMetricsMXBean.class,
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(groupByKeys, groupByValues));
    }

    @Override
    protected void unregisterMBean(ManagementService management, List<String> groupByKeys, List<String> groupByValues) {
        management.unregister(
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(groupByKeys, groupByValues));
    }

    /**
     * Constructs the additional properties for the given grouping values.
     * Grouping values that are null are left out.
     *
     * @param groupByKeys   the keys to group by.
     * @param groupByValues the values to group metrics by.
     * @return the quoted key and value pairs.
     */
    private static List<Pair<String, String>> additionalProperties(List<String> groupByKeys, List<String> groupByValues) {
        // Keys and values are paired by index, so both lists must have the same length. Null
        // values are dropped. For example, keys [A, B] with values [null, x] give the single pair
        // (quoted B, quoted x).
        return IntStream.range(0, groupByKeys.size())
            .filter(i -> groupByValues.get(i) != null)
            .mapToObj(i -> Pair.of(quoteProperty(groupByKeys.get(i)), ObjectName.quote(groupByValues.get(i))))
            .collect(Collectors.toList());
    }

    /**
     * Quotes a property key for JMX. Keys that start with a $ are left
     * unquoted; all others are quoted.
     *
     * @param s the original property.
     * @return the property.
     */
    private static String quoteProperty(String s) {
        // Keys starting with $ are used as-is. All other keys are quoted.
        if (s.startsWith("$")) {
            return s;
        }
        else {
            return ObjectName.quote(s);
        }
    }

    // -----------------------------------------------------------------------
    // MXBean implementation
    // -----------------------------------------------------------------------

    private class MBeanImpl implements SessionMetricsMXBean {
        /**
         * Only these eight counters are exposed over JMX. The billed-message counters are not
         * exposed here.
         */
        @Override
        public long getOpenSessions() {
            return open.longValue();
        }

        @Override
        public long getConnectedSessions() {
            return connected.longValue();
        }

        @Override
        public long getPeakSessions() {
            return peak.longValue();
        }

        @Override
        public long getTotalSessions() {
            return total.longValue();
        }

        @Override
        public long getInboundBytes() {
            return inboundBytes.longValue();
        }

        @Override
        public long getInboundMessages() {
            return inboundMessages.longValue();
        }

        @Override
        public long getOutboundBytes() {
            return outboundBytes.longValue();
        }

        @Override
        public long getOutboundMessages() {
            return outboundMessages.longValue();
        }
    }
}
