/*
 * Removes a session lock entry from the lock map only when it still holds the allocation with the
 * given sequence, and reports whether it did. A holder whose claim was replaced by a newer
 * allocation, which has a different sequence, therefore cannot remove the newer lock.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * The entry worker for the lock map.
 *
 */
@ThreadSafe
public final class RemoveSessionLock implements
    EntryProcessor<String, ClusterLockAllocation, Boolean> {

    private final long sequence;

    /**
     * Constructor.
     *
     * @param sequence sequence number to remove.
     */
    public RemoveSessionLock(final long sequence) {
        this.sequence = sequence;
    }

    @Override
    public Boolean process(final Map.Entry<String, ClusterLockAllocation> entry) {
        final ClusterLockAllocation value = entry.getValue();
        // For example, an entry holding sequence 7 processed with sequence 5 returns FALSE and is
        // kept; an empty entry also returns FALSE.
        if (value != null && value.getSequence() == sequence) {
            // Setting the value to null removes the entry from the Hazelcast map.
            entry.setValue(null);
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * @return the sequence number to remove
     */
    long getSequence() {
        return sequence;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(sequence);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RemoveSessionLock)) {
            return false;
        }
        final RemoveSessionLock other = (RemoveSessionLock) o;
        return sequence == other.sequence;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + sequence + ']';
    }
}
