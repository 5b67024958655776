package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Set the ping for the connector based clients.
 */
@ThreadSafe
public final class PingScheduler {
    /** Logger. */
    private static final Logger LOG = I18nLogger.getLogger(PingScheduler.class);
    /** The number of ping groups. */
    private static final int NUMBER_OF_GROUPS = Integer.getInteger("diffusion.ping.groups.size", 128);
    /** The frequency of the pings. */
    private final long frequency;
    /** The connector name, for logging. */
    private final String connectorName;
    /** Background thread pool. */
    private final ScheduledExecutorService backgroundThreadPool;
    /** Number of ping groups. */
    private final int numberOfGroups;
    /** Scheduled ping futures. We keep them so we can cancel them. */
    @GuardedBy("pingFutures")
    private final List<ScheduledFuture<?>> pingFutures;

    /**
     * The constructor for PingScheduler.
     * @param backgroundThreadPool the background thread pool
     * @param frequency The frequency of the pings
     * @param connectorName the connector name, for logging
     */
    public PingScheduler(
        ScheduledExecutorService backgroundThreadPool,
        long frequency,
        String connectorName) {
        // The group count comes from the system property diffusion.ping.groups.size, with a
        // default of 128.
        this(backgroundThreadPool, frequency, connectorName, NUMBER_OF_GROUPS);
    }

    /**
     * The constructor for PingScheduler with an explicit number of groups.
     * @param backgroundThreadPool the background thread pool
     * @param frequency The frequency of the pings
     * @param connectorName the connector name, for logging
     * @param numberOfGroups the number of groups
     */
    PingScheduler(
        ScheduledExecutorService backgroundThreadPool,
        long frequency,
        String connectorName,
        int numberOfGroups) {
        this.pingFutures = new ArrayList<>();
        this.backgroundThreadPool = backgroundThreadPool;
        this.frequency = frequency;
        this.connectorName = connectorName;
        this.numberOfGroups = numberOfGroups;
    }

    /**
     * Schedule the pings for a connector's clients.
     *
     * @param clientSessions the collection of client sessions
     */
    public void schedule(ClientSessions clientSessions) {
        // Cancelling first makes schedule a replacement rather than an addition, so calling it
        // twice never doubles the pings.
        cancel();

        // A frequency of zero or less disables pinging entirely.
        if (frequency > 0) {
            // get the tick value (or how many milliseconds to wait before next ping).
            // need to make sure it is a double otherwise for small numbers (ie frequency 100)
            // it will give a 0 value.
            double schedulingDelta = (((double) frequency) / numberOfGroups);

            // Group g first runs after (long)(g * frequency / groups) ms, spreading the groups
            // across one period. With frequency 1000 and 128 groups the step is 7.8125, so group
            // 127 starts at 992 ms. Zero groups schedule nothing.
            synchronized (pingFutures) {
                for (int g = 0; g < numberOfGroups; g++) {
                    // Fixed delay counts from the end of one run to the start of the next, so slow
                    // runs push later runs back.
                    pingFutures.add(
                        backgroundThreadPool.scheduleWithFixedDelay(
                            new ClientSessionsPingTask(
                                clientSessions,
                                connectorName,
                                g),
                            (long) (g * schedulingDelta),
                            frequency,
                            TimeUnit.MILLISECONDS));
                }
            }

            LOG.info("COMMS_CONNECTOR_PING_SET", connectorName, frequency);
        }
        else {
            LOG.info("COMMS_CONNECTOR_PING_NOT_SET", connectorName);
        }
    }

    /**
     * Cancel all scheduled pings.
     */
    public void cancel() {
        synchronized (pingFutures) {
            for (ScheduledFuture<?> future : pingFutures) {
                // cancel(true) also interrupts a run already in progress.
                future.cancel(true);
            }
            pingFutures.clear();
        }
    }

    /**
     * Task for checking connections.
     */
    @Immutable
    private final class ClientSessionsPingTask implements Runnable {
        /** The connector name, for logging. */
        private final String connectorName;

        /** The ClientSessions, which contains the information required to find clients to ping. */
        private final ClientSessions clientSessions;

        /** The index of this ping group. */
        private final int groupIndex;

        /**
         * Constructor.
         */
        ClientSessionsPingTask(
            ClientSessions clientSessions,
            String connectorName,
            int groupIndex) {
            super();
            this.clientSessions = clientSessions;
            this.connectorName = connectorName;
            this.groupIndex = groupIndex;
        }

        /**
         * Ping all the sessions of the connector,
         *  only if they are of the corresponding group id (this distributes the check over time)
         */
        @Override
        public void run() {
            // Each task scans every client but checks only its own group, so each client is
            // checked about once per frequency.
            for (InternalClient client : clientSessions.getInternalClients()) {
                // The floor modulus keeps the group non-negative even for a negative session id.
                // The name test limits checks to this connector's clients.
                if (Math.floorMod(client.getSessionId().getValue(), numberOfGroups) == groupIndex
                    && client.getConnectorName().equals(connectorName)) {
                    client.checkConnection();
                }
            }
        }
    }
}
