/*
 * Records replicated-object additions and removals by appending AddSerialised or RemoveSerialised
 * entries to partition 0's log. Each append runs inside partitionOwners.update, which supplies the
 * g and u values carried by the entry. Hazelcast failures inside the append are logged and
 * reported as NOT_OWNER instead of being thrown. handleAppendResult turns the outcome into success
 * or failure. Any failure surfaces to the caller as NotPartitionOwnerException. An
 * UPDATE_CAS_FAILURE additionally asks a freshly supplied PartitionClaimer to claim the partition
 * before the caller sees the exception.
 */
package com.dortaria.diffusion.replication;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.spi.exception.PartitionMigratingException;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.AddSerialised;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.RemoveSerialised;

import org.slf4j.Logger;

/**
 * Default recovery logger. Appends serialised objects to a partition log,
 * claiming the partition when an update CAS fails.
 */
public class BasicRecoveryLogger extends FileRecoveryLogger implements SerialisedObjectReplicationLogger {
    private static final Logger LOG = I18nLogger.getLogger(BasicRecoveryLogger.class);

    private final PartitionOwners partitionOwners;
    private final PartitionLogOperations partitionLogOperations;
    /**
     * Supplies a claimer only at the moment a CAS failure occurs, rather than holding one from
     * construction.
     */
    private final PartitionClaimer.PartitionClaimerSupplier partitionClaimerSupplier;

    /**
     * Constructor.
     *
     * @param partitionOwners The {@link PartitionOwners} that will allow us to fetch ownership details and update them.
     * @param partitionLogOperations The class that will allow us to perform operations on a partition log.
     * @param fileLogger The {@link FileLogger}.
     * @param partitionClaimerSupplier CAS failure handler.
     */
    public BasicRecoveryLogger(
            final PartitionOwners partitionOwners,
            final PartitionLogOperations partitionLogOperations,
            final FileLogger fileLogger,
            final PartitionClaimer.PartitionClaimerSupplier partitionClaimerSupplier) {

        super(fileLogger);
        this.partitionOwners = partitionOwners;
        this.partitionLogOperations = partitionLogOperations;
        this.partitionClaimerSupplier = partitionClaimerSupplier;
    }

    protected final PartitionOwners getPartitionOwners() {
        return this.partitionOwners;
    }

    protected final PartitionLogOperations getPartitionLogOperations() {
        return partitionLogOperations;
    }

    @Override
    public final void logSerialisedObject(SerialisedObject object) throws NotPartitionOwnerException {
        // Both logging methods use partition 0, so every addition and removal goes to the same
        // log.
        final PartitionLog.AppendResult r = this.partitionOwners.update(0, (g, u) -> {
            try {
                return getPartitionLogOperations().append(0, new AddSerialised(g, u, object));
            } catch (HazelcastInstanceNotActiveException e) {
                LOG.debug("Failed to log object because the local server is shutting down");
                return PartitionLog.AppendResult.NOT_OWNER;
            } catch (PartitionMigratingException e) {
                LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG", object, 0);
                return PartitionLog.AppendResult.NOT_OWNER;
            } catch (HazelcastException e) {
                LOG.warn("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG", object, 0, e);
                return PartitionLog.AppendResult.NOT_OWNER;
            }
        });

        // Any result other than SUCCESS makes this method throw, including the NOT_OWNER produced
        // by the catch blocks above.
        if (!handleAppendResult(0, r)) {
            throw new NotPartitionOwnerException("Couldn't log serialised object");
        }
    }

    @Override
    public final void removeSerialisedObject(final SerialisedKey key) throws NotPartitionOwnerException {
        final PartitionLog.AppendResult r = this.partitionOwners.update(0, (g, u) -> {
            try {
                // Uses the same flow as logSerialisedObject, but the entry records only the key,
                // with no object payload.
                return getPartitionLogOperations().append(0, new RemoveSerialised(g, u, key));
            } catch (HazelcastInstanceNotActiveException e) {
                LOG.debug("Failed to log removal of serialised object because the local server is shutting down");
                return PartitionLog.AppendResult.NOT_OWNER;
            } catch (PartitionMigratingException e) {
                LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Removal", key, 0);
                return PartitionLog.AppendResult.NOT_OWNER;
            } catch (HazelcastException e) {
                LOG.warn("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2", "Removal", key, 0, e);
                return PartitionLog.AppendResult.NOT_OWNER;
            }
        });

        if (!handleAppendResult(0, r)) {
            throw new NotPartitionOwnerException("Couldn't log removal of serialised object");
        }
    }

    /**
     * Maps SUCCESS to true. UPDATE_CAS_FAILURE triggers a partition claim and then returns false.
     * Every other value returns false with no further action.
     */
    protected final boolean handleAppendResult(int partitionId, PartitionLog.AppendResult result) {
        switch (result) {
            case SUCCESS:
                return true;
            case UPDATE_CAS_FAILURE:
                this.handleUpdateCASFailure(partitionId);
                return false;
            default:
                return false;
        }
    }

    protected final void handleUpdateCASFailure(int partitionId) {
        LOG.debug("UPDATE_CAS_FAILURE for partition {}", partitionId);
        // Fetches a claimer on each failure and claims the partition. After the claim, the current
        // write is still reported as failed.
        this.partitionClaimerSupplier.get().claimPartition(partitionId);
    }
}
