/*
 * Immutable value recording which session, by its id string, was allocated a lock and under which
 * sequence; equality and hashing use both fields, so two allocations match only when session and
 * sequence both agree.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.SessionLockBean;

import net.jcip.annotations.Immutable;

@Immutable
public final class LockAllocation implements SessionLockBean {

    private final String session;
    private final long sequence;

    public LockAllocation(String session, long sequence) {
        this.session = session;
        this.sequence = sequence;
    }

    @Override
    public String getSession() {
        return this.session;
    }

    @Override
    public long getSequence() {
        return this.sequence;
    }

    @Override
    public int hashCode() {
        // Combines both fields; for example, sequence 2 with a session string hashing to 5 gives 2
        // * 31 + 5 = 67.
        return Long.hashCode(this.sequence) * 31 + this.session.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LockAllocation)) {
            return false;
        }
        LockAllocation other = (LockAllocation) o;
        return other.sequence == this.sequence
            && other.session.equals(this.session);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
            + "[" + this.session + ", " + this.sequence + "]";
    }
}
