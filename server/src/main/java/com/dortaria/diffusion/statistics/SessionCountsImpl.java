package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.repackaged.picocontainer.Startable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the session count logic.
 * <p>
 * <b>Thread Safety</b>
 * <p>
 * This class is fully thread safe. Updates to any of the underlying data may
 * be performed by any thread at any time and at any frequency.
 */
@ThreadSafe
public final class SessionCountsImpl implements SessionCounts
{
    /** Standard logger for the class */
    private static final Logger LOG = I18nLogger.getLogger(SessionCountsImpl.class);

    /* Shared */

    /**
     * The date/time format for the daily statistics written by
     * {@link SessionCountsServiceImpl}.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Statistics configuration, allowing for retrieval of the output frequency.
     */
    private final ClientStatisticsConfig configuration;

    /**
     * The Diffusion release string. Incorporates the title, version and build
     * data.
     */
    private final String releaseString;


    /* Running state */

    /** The total number of active connections */
    private final LongAdder sessions = new LongAdder();

    /**
     * The total number of connections added today - almost the
     * cumulative total!
     */
    private final LongAdder cumulativeSessionsToday = new LongAdder();

    /** The peak concurrent connections since the last reset */
    private final AtomicInteger peakSessions = new AtomicInteger(0);

    /** The peak concurrent connections since the last daily print */
    private final AtomicInteger peakSessionsToday = new AtomicInteger(0);

    /**
     * The active connections by type - for the MBean only. The LongAdder
     * counters are atomic so no lock is needed here.
     * <p>
     * This is an <code>unmodifiableMap</code> created at construction, holding
     * a counter for every connection type.
     */
    private final Map<InternalConnectionType, LongAdder> sessionsByConnection;


    /**
     * Constructor.
     */
    public SessionCountsImpl(
        ClientStatisticsConfig statisticsConfig,
        ProductManifest productManifest) {

        configuration = statisticsConfig;
        releaseString = productManifest.getReleaseString();
        // The map holds a counter for every InternalConnectionType value and can never gain or
        // lose entries, so get() in addClient and removeClient always finds a counter and needs no
        // lock.
        sessionsByConnection =
            Collections.unmodifiableMap(
                Arrays.stream(InternalConnectionType.values())
                    .collect(
                        Collectors.toMap(
                            Function.identity(),
                            k -> new LongAdder())));
    }

    /**
     * The total is incremented before it is read, so the peaks include this session. The increment
     * and the read are separate steps, so two concurrent adds may read the same total; the peaks
     * are still never below any total that was read.
     */
    @Override
    public void addClient(InternalConnectionType connectionType) {
        sessions.increment();
        // The LongAdder sum is narrowed to int here because the peaks are held as ints.
        int current = sessions.intValue();
        setMax(peakSessions, current);
        setMax(peakSessionsToday, current);
        cumulativeSessionsToday.increment();
        sessionsByConnection.get(connectionType).increment();
    }

    /**
     * Raises existing to newValue only if newValue is higher, so a peak never falls here. If
     * another thread changes the value between get and compareAndSet, the loop rereads it.
     * Example: stored 5, newValue 7, another thread writes 9 first; the swap fails, 9 is reread
     * and the loop ends.
     */
    private static void setMax(AtomicInteger existing, int newValue) {
        int max;
        do {
            max = existing.get();
        } while (newValue > max && ! existing.compareAndSet(max, newValue));
    }

    /**
     * Only the active counts fall here. The peaks stay as they are until reset or resetDaily.
     */
    @Override
    public void removeClient(InternalConnectionType connectionType) {
        sessions.decrement();
        sessionsByConnection.get(connectionType).decrement();
    }


    /**
     * True if any one of these five connection types currently has at least one active session.
     */
    @Override
    public boolean hasRemoteServerSession() {
        return sessionsByConnection.get(InternalConnectionType.WEBSOCKET_SERVER_CLIENT).longValue() > 0L
            || sessionsByConnection.get(InternalConnectionType.WEBSOCKET_REVERSE_CLIENT).longValue() > 0L
            || sessionsByConnection.get(InternalConnectionType.WEBSOCKET_FANOUT_CLIENT).longValue() > 0L
            || sessionsByConnection.get(InternalConnectionType.HTTP_SERVER_CLIENT).longValue() > 0L
            || sessionsByConnection.get(InternalConnectionType.HTTP_FANOUT_CLIENT).longValue() > 0L;
    }

    /**
     * Reset the peak concurrent connections to the number of active connections.
     */
    void reset() {
        // The peak restarts from the current active count, not zero, so sessions that are still
        // connected stay counted.
        peakSessions.set(sessions.intValue());
    }

    /**
     * Perform the daily reset of the daily peak concurrent connections.
     */
    void resetDaily() {
        // The daily total restarts at zero, while the daily peak restarts at the number of
        // sessions still active.
        cumulativeSessionsToday.reset();
        peakSessionsToday.set(sessions.intValue());
    }

    /**
     * Get the current daily statistics.
     */
    String dailyStats() {
        // One tab-separated line: local timestamp in the JVM default zone, release string,
        // sessions added today and today's peak, ending in CRLF.
        return
                DATE_TIME_FORMATTER.format(LocalDateTime.now())
                + '\t'
                + releaseString
                + '\t'
                + cumulativeSessionsToday.longValue()
                + '\t'
                + peakSessionsToday.get()
                + "\r\n";
    }

    /** {@link ClientConnectionStatisticsMXBean} implementation. */
    public static final class MBean
        implements ClientConnectionStatisticsMXBean, Startable {

        /** {@link SessionCountsService} instance */
        private final SessionCountsService service;

        /** {@link SessionCountsImpl} helper */
        private final SessionCountsImpl sessionCounts;
        private final ClientStatisticsConfig config;

        /**
         * Constructor.
         *
         * @param service the service used to schedule output and reset
         * @param sessionCounts the session counts to expose
         * @param config the statistics configuration
         */
        public MBean(
            SessionCountsService service,
            SessionCountsImpl sessionCounts,
            ClientStatisticsConfig config) {

            this.service = service;
            this.sessionCounts = sessionCounts;
            this.config = config;
        }

        @Override
        public int getMaximumConcurrentClientCount() {
            return sessionCounts.peakSessions.get();
        }

        @Override
        public int getMaximumDailyClientCount() {
            // Reports the number of sessions added since the last daily reset, narrowed to int.
            return sessionCounts.cumulativeSessionsToday.intValue();
        }

        @Override
        public long getClientOutputFrequency() {
            return sessionCounts.configuration.getOutputFrequency();
        }

        @Override
        public void setClientOutputFrequency(long period) {
            try {
                // The configuration is set before rescheduling. If it throws ConfigException, the
                // old schedule stays. The cause is logged only at debug level and is not chained
                // to the IllegalArgumentException.
                sessionCounts.configuration.setOutputFrequency(period);
                service.rescheduleOutput(period, this);
            }
            catch (ConfigException ex) {
                LOG.debug("Unable to configure output frequency", ex);
                throw new IllegalArgumentException(ex.getMessage());
            }
        }

        @Override
        public Map<String, Long> getConnectionCounts() {
            // TreeMap keeps the display names in sorted order, so toString and JMX readers see a
            // stable order.
            final Map<String, Long> result = new TreeMap<>();
            for (
                Map.Entry<InternalConnectionType, LongAdder> entry :
                    this.sessionCounts.sessionsByConnection.entrySet()) {

                result.put(
                    entry.getKey().getDisplayName(),
                    entry.getValue().longValue());
            }
            return result;
        }

        @Override
        public long getClientResetFrequency() {
            return sessionCounts.configuration.getResetFrequency();
        }

        @Override
        public void setClientResetFrequency(long period) {
            try {
                // As with the output frequency, a rejected value leaves the current reset schedule
                // in place.
                sessionCounts.configuration.setResetFrequency(period);
                service.rescheduleReset(period);
            }
            catch (ConfigException ex) {
                LOG.debug("Unable to configure reset frequency", ex);
                throw new IllegalArgumentException(ex.getMessage());
            }
        }

        @Override
        public int getConcurrentClientCount() {
            return sessionCounts.sessions.intValue();
        }

        @Override
        public String toString() {
            // 100 is only the initial capacity; the builder grows as needed.
            final StringBuilder sb = new StringBuilder(100);
            sb
                .append("Concurrent Client Count=")
                .append(getConcurrentClientCount())
                .append(",Max Concurrent Client Count=")
                .append(getMaximumConcurrentClientCount())
                .append(",Max Daily Clients=")
                .append(getMaximumDailyClientCount())
                .append(',')
                .append(getConnectionCounts());
            return sb.toString();
        }

        @Override
        public void start() {
            // Passing this MBean makes each periodic log entry print its toString.
            service.rescheduleOutput(config.getOutputFrequency(), this);
            service.rescheduleReset(config.getResetFrequency());
        }

        @Override
        public void stop() {
            // Nothing to do
        }
    }
}
