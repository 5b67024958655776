package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.journal.Journable;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A session lock that a session holds: its name, the sequence of this acquisition, and when it
 * is released other than by the session.
 */
@Immutable
public final class SessionLockAcquisition implements Journable {

    private final String theLockName;
    private final long theSequence;
    private final Session.SessionLockScope theScope;

    /**
     * Constructor.
     *
     * @param lockName the name of the lock
     * @param sequence the sequence, which grows with each acquisition of the lock
     * @param scope when the lock is released other than by the session
     */
    public SessionLockAcquisition(String lockName, long sequence, Session.SessionLockScope scope) {
        theLockName = lockName;
        theSequence = sequence;
        theScope = scope;
    }

    /**
     * @return the name of the lock
     */
    public String getLockName() {
        return theLockName;
    }

    /**
     * @return the sequence of this acquisition
     */
    public long getSequence() {
        return theSequence;
    }

    /**
     * @return when the lock is released other than by the session
     */
    public Session.SessionLockScope getScope() {
        return theScope;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        final Map<String, Object> result = new HashMap<>();
        result.put("lockName", theLockName);
        result.put("sequence", theSequence);
        result.put("scope", theScope.name());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionLockAcquisition)) {
            return false;
        }
        final SessionLockAcquisition other = (SessionLockAcquisition) obj;
        return theLockName.equals(other.theLockName) && theSequence == other.theSequence
            && theScope == other.theScope;
    }

    @Override
    public int hashCode() {
        return theLockName.hashCode() * 31 + Long.hashCode(theSequence);
    }

    @Override
    public String toString() {
        return "SessionLockAcquisition[" + theLockName + ", " + theSequence + ", " + theScope + "]";
    }
}
