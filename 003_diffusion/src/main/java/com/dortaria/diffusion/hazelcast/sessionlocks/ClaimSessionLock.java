/*
 * Claims a session lock in a Hazelcast map entry for a server and a claimer, but only when the
 * entry holds no allocation yet. The first claim draws a cluster-wide id from a flake id
 * generator, stores it in a ClusterLockAllocation and returns it. A claim on an occupied entry
 * returns null and changes nothing. After a successful claim the nested backup processor writes
 * the same allocation onto backup copies, so every copy holds the same sequence.
 */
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
 * The entry worker for the lock map.
 *
 */
@ThreadSafe
public final class ClaimSessionLock implements
    EntryProcessor<String, ClusterLockAllocation, Long>, HazelcastInstanceAware {

    /**
     * Name of the sequence generator.
     */
    public static final String NEXT_SEQUENCE_GENERATOR = "df.hz.sessionsequences";

    /**
     * The server uuid and claimer form the processor's identity and must be non-null, because
     * hashCode and equals dereference both.
     */
    private final String uuid;
    private final String claimer;
    /**
     * Injected through setHazelcastInstance; it must be set before process claims an empty entry,
     * because nextSequence gets the generator from it.
     */
    private HazelcastInstance hz;

    /**
     * Set by each process call and read by getBackupProcessor, so it reflects only the latest
     * outcome: a backup carrying the new allocation, or null when nothing was written.
     */
    private EntryProcessor<String, ClusterLockAllocation, Long> backup;

    /**
     * Constructor.
     *
     * @param member the member to the lock against.
     * @param claimer the claimer.
     */
    public ClaimSessionLock(final ClusterMember member, final String claimer) {
        this(member.getUuid(), claimer);
    }

    /**
     * Constructor.
     *
     * @param uuid the server uuid.
     * @param claimer the claimer.
     */
    ClaimSessionLock(final String uuid, final String claimer) {
        this.uuid = uuid;
        this.claimer = claimer;
    }

    @Override
    public void setHazelcastInstance(final HazelcastInstance hazelcastInstance) {
        hz = hazelcastInstance;
    }

    @Override
    public EntryProcessor<String, ClusterLockAllocation, Long> getBackupProcessor() {
        return backup;
    }

    @Override
    public Long process(
        final Map.Entry<String, ClusterLockAllocation> entry) {

        if (entry.getValue() == null) {
            final long sequence = nextSequence();
            final ClusterLockAllocation allocation = new ClusterLockAllocation(uuid, claimer, sequence);
            entry.setValue(allocation);
            // The backup copies this exact allocation instead of drawing its own id, so the backup
            // stores the same sequence as the primary.
            backup = new BackupClaimSessionLock(allocation);
            return Long.valueOf(sequence);
        } else {
            // Already claimed
            backup = null;
            // Null tells the caller the claim failed because an allocation is already held; the
            // stored value is left untouched.
            return null;
        }
    }

    private long nextSequence() {
        // Every instance uses the same generator name, so all claims share one sequence source.
        final FlakeIdGenerator ids = hz.getFlakeIdGenerator(NEXT_SEQUENCE_GENERATOR);
        return ids.newId();
    }

    /**
     * @return the server uuid
     */
    String getServerUuid() {
        return uuid;
    }

    /**
     * @return the claimer
     */
    String getClaimer() {
        return claimer;
    }

    @Override
    public int hashCode() {
        // Combines only the two identity fields, as 31 times the uuid hash plus the claimer hash;
        // hz and backup take no part.
        return uuid.hashCode() * 31 + claimer.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClaimSessionLock)) {
            return false;
        }
        final ClaimSessionLock other = (ClaimSessionLock) o;
        return claimer.equals(other.claimer) && uuid.equals(other.uuid);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + uuid + ", " + claimer + ']';
    }

    /**
     * Backup entry processor.
     */
    @Immutable
    @SuppressFBWarnings("SE_BAD_FIELD")
    public static final class BackupClaimSessionLock implements EntryProcessor<String, ClusterLockAllocation, Long> {
        private final ClusterLockAllocation lock;

        BackupClaimSessionLock(final ClusterLockAllocation lock) {
            this.lock = lock;
        }

        @Override
        public Long process(
            final Map.Entry<String, ClusterLockAllocation> entry) {

            // Overwrites whatever the backup entry holds with the allocation chosen on the
            // primary.
            entry.setValue(lock);
            return null;
        }

        /**
         * @return the lock
         */
        ClusterLockAllocation getLock() {
            return lock;
        }

        @Override
        public int hashCode() {
            return lock.hashCode();
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof BackupClaimSessionLock)) {
                return false;
            }
            final BackupClaimSessionLock other = (BackupClaimSessionLock) o;
            return lock.equals(other.lock);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + '[' + lock + ']';
        }
    }
}
