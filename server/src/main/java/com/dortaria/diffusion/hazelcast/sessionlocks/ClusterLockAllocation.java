package com.dortaria.diffusion.hazelcast.sessionlocks;

import net.jcip.annotations.Immutable;

/**
 * The client data within the map.
 *
 */
@Immutable
public final class ClusterLockAllocation {

    private final String uuid;
    private final String owner;
    /**
     * The sequence tells successive allocations of the same key apart, and RemoveSessionLock
     * matches on it alone.
     */
    private final long sequence;

    /**
     * Constructor.
     *
     * @param uuid the server that the session is to be locked against
     * @param owner the tag for the session
     * @param sequence the sequence allocated to the lock
     */
    public ClusterLockAllocation(
        final String uuid,
        final String owner,
        final long sequence) {

        this.uuid = uuid;
        this.owner = owner;
        this.sequence = sequence;
    }

    /**
     * @return the server uuid
     */
    public String getServerUuid() {
        return uuid;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @return the sequence
     */
    public long getSequence() {
        return sequence;
    }

    @Override
    public int hashCode() {
        // All three fields take part in hash and equality, so allocations for the same server and
        // owner differ when their sequences differ. A null uuid or owner throws
        // NullPointerException.
        int result = uuid.hashCode();
        result = 31 * result + owner.hashCode();
        result = 31 * result + Long.hashCode(sequence);
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClusterLockAllocation)) {
            return false;
        }
        final ClusterLockAllocation other = (ClusterLockAllocation) o;
        return sequence == other.sequence &&
            owner.equals(other.owner) &&
            uuid.equals(other.uuid);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + uuid + ", " + owner + ", " + sequence + ']';
    }
}
