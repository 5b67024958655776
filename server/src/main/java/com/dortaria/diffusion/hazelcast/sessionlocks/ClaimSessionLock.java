package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.flakeidgen.FlakeIdGenerator;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.clustering.ClusterMember;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link EntryProcessor} which attempts to {@link SessionLocks claim a lock}
 * in an {@link IMap} which represents locks to {@link SessionLocks resources}
 * owned by {@link ClusterMember}s.
 *
 */
@ThreadSafe
public final class ClaimSessionLock
    implements EntryProcessor<String, ClusterLockAllocation, Long>, HazelcastInstanceAware {

    /**
     * Name of the Hazelcast FlakeIdGenerator used to generate sequence numbers for unique session ids.
     */
    public static final String NEXT_SEQUENCE_GENERATOR = "df.hz.sessionsequences";

    private final String uuid;
    private final String claimer;
    /**
     * Injected by Hazelcast through HazelcastInstanceAware and needed by nextSequence. It is not
     * part of equality.
     */
    private HazelcastInstance hz;
    /**
     * Written by each process call and read afterwards by getBackupProcessor. It is null when the
     * claim was refused, so nothing is copied to backups.
     */
    private EntryProcessor<String, ClusterLockAllocation, Long> backup;

    /**
     * Constructor.
     *
     * @param member The cluster member whose uuid identifies the claiming server
     * @param claimer The claimer id
     */
    public ClaimSessionLock(ClusterMember member, String claimer) {
        this(member.getUuid(), claimer);
    }

    ClaimSessionLock(String uuid, String claimer) {
        this.uuid = uuid;
        this.claimer = claimer;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hz = hazelcastInstance;
    }

    @Override
    public EntryProcessor<String, ClusterLockAllocation, Long> getBackupProcessor() {
        return backup;
    }

    /**
     * Grants the lock when the entry is empty or already held by the same claimer, whatever server
     * uuid made the earlier claim. Returns the new sequence, or null when another claimer holds
     * it.
     */
    @Override
    public Long process(Map.Entry<String, ClusterLockAllocation> entry) {
        ClusterLockAllocation current = entry.getValue();
        if (current != null && !claimer.equals(current.getOwner())) {
            /*
             * Resource allocated to someone else
             */
            backup = null;
            return null;
        }

        /*
         * Resource is being renewed or allocated for the first time to claimer
         */
        long sequence = nextSequence();
        // A renewal also draws a fresh sequence, so every grant carries a new number.
        ClusterLockAllocation allocation = new ClusterLockAllocation(uuid, claimer, sequence);
        entry.setValue(allocation);
        // Backups receive the computed allocation rather than rerunning this logic. Backup copies
        // therefore never draw another sequence, and they match the primary.
        this.backup = new BackupClaimSessionLock(allocation);
        return Long.valueOf(sequence);
    }

    /**
     * Flake ids are unique across the cluster, so two grants never share a sequence.
     */
    private long nextSequence() {
        final FlakeIdGenerator ids =
            hz.getFlakeIdGenerator(NEXT_SEQUENCE_GENERATOR);
        return ids.newId();
    }

    String getServerUuid() {
        return this.uuid;
    }

    String getClaimer() {
        return this.claimer;
    }

    @Override
    public int hashCode() {
        // Only uuid and claimer count, matching equals; hz and backup are left out.
        int result = uuid.hashCode();
        result = 31 * result + claimer.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClaimSessionLock)) {
            return false;
        }
        ClaimSessionLock other = (ClaimSessionLock) o;
        return claimer.equals(other.claimer) && uuid.equals(other.uuid);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + uuid + ", " + claimer + ']';
    }

    /**
     * A {@link EntryProcessor} which attempts to backup the claim on the node.
     */
    @Immutable
    @SuppressFBWarnings("SE_BAD_FIELD")
    public static final class BackupClaimSessionLock
        implements EntryProcessor<String, ClusterLockAllocation, Long> {

        private final ClusterLockAllocation lock;

        BackupClaimSessionLock(ClusterLockAllocation lock) {
            this.lock = lock;
        }

        @Override
        public Long process(Map.Entry<String, ClusterLockAllocation> entry) {
            // Overwrites the entry unconditionally. The ownership check has already been made on
            // the primary.
            entry.setValue(lock);
            return null;
        }

        ClusterLockAllocation getLock() {
            return lock;
        }

        @Override
        public int hashCode() {
            return lock.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof BackupClaimSessionLock)) {
                return false;
            }
            BackupClaimSessionLock other = (BackupClaimSessionLock) o;
            return lock.equals(other.lock);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + '[' + lock + ']';
        }
    }
}
