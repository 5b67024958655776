package com.dortaria.diffusion.constraints;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Satisfied while the updating session holds a session lock, identified by
 * its name and the sequence of the acquisition.
 */
@Immutable
public final class Locked implements Constraint {

    private final String lockName;
    private final long sequence;

    /**
     * Constructor.
     *
     * @param lockName the lock name
     * @param sequence the sequence of the acquisition
     */
    public Locked(String lockName, long sequence) {
        this.lockName = Objects.requireNonNull(lockName);
        this.sequence = sequence;
    }

    /** @return the lock name */
    public String getLockName() {
        return lockName;
    }

    /** @return the sequence of the acquisition */
    public long getSequence() {
        return sequence;
    }

    @Override
    public int getId() {
        return 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Locked && lockName.equals(((Locked) o).lockName) && sequence == ((Locked) o).sequence;
    }

    @Override
    public int hashCode() {
        return 31 * lockName.hashCode() + Long.hashCode(sequence);
    }

    @Override
    public String toString() {
        return "Locked[" + lockName + ", " + sequence + "]";
    }
}
