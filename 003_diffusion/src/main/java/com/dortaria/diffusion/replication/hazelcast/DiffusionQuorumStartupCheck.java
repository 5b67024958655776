/*
 * Holds server startup until the Hazelcast split-brain protection named "diffusion.quorum" reaches
 * its minimum size. It checks once and then polls once a second. If the timeout passes first, it
 * logs an error and asks the Shutdown handler to stop the server. The constructor takes the quorum
 * size from the replication config. All the work happens in start, and stop does nothing.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.splitbrainprotection.SplitBrainProtection;
import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Polls Hazelcast quorum on startup, shutting the server down if the quorum
 * is not met within the timeout.
 */
public final class DiffusionQuorumStartupCheck implements Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(DiffusionQuorumStartupCheck.class);
    /**
     * The timeout is read once at class load, in seconds, and converted to milliseconds. The
     * default is 10 * 60 = 600 seconds, which is 600000 ms.
     */
    private static final long QUORUM_TIMEOUT = Long.getLong("diffusion.clustering.quorum.timeout.seconds", 10 * 60) * 1000;

    private final Shutdown shutdown;
    private final int quorumSize;
    private final HazelcastInstance hazelcast;

    /**
     * Constructor.
     *
     * @param hazelcast The Hazelcast instance
     * @param shutdown The Shutdown handler to aid termination
     * @param config The replication config
     */
    public DiffusionQuorumStartupCheck(
            HazelcastInstance hazelcast,
            Shutdown shutdown,
            ReplicationConfig config) {
        this.hazelcast = hazelcast;
        this.shutdown = shutdown;
        this.quorumSize = config.getQuorum();
    }

    @Override
    public void start() {
        // A quorum of zero means no quorum is required, so the split-brain protection is never
        // looked up.
        if (quorumSize == 0) {
            return;
        }

        LOG.info("QUORUM_CHECKING", Integer.valueOf(quorumSize));
        final SplitBrainProtection splitBrainProtection =
            hazelcast.getSplitBrainProtectionService().getSplitBrainProtection("diffusion.quorum");

        // quorum already met on the first check
        if (splitBrainProtection.hasMinimumSize())
        {
            LOG.info("QUORUM_MET_EVENT");
            return;
        }

        // The clock starts only after the first failed check. The first timeout comparison happens
        // after one full second of sleep.
        long start = SystemTime.currentTimeMillis();
        while (!splitBrainProtection.hasMinimumSize()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interrupt aborts startup with an unchecked exception and does not request a
                // shutdown.
                throw new DiffusionInterruptedException(e);
            }
            // The comparison is strict. With the default, the loop gives up on the first poll
            // after more than 600000 ms have passed, which is roughly 600 polls.
            if (QUORUM_TIMEOUT < SystemTime.currentTimeMillis() - start) {
                final I18nLogger.Translation translation = I18nUtils.formatMessage("QUORUM_TIMEOUT");
                LOG.error(translation);
                // After asking for shutdown, the method returns without logging the quorum-met
                // event.
                shutdown.shutdown(translation.getText(), null);
                return;
            }
        }

        LOG.info("QUORUM_MET_EVENT");
    }

    @Override
    public void stop() {
    }
}
