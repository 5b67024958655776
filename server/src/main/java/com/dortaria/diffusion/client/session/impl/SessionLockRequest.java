package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;

import net.jcip.annotations.Immutable;

/**
 * The content of a request of a session to acquire a session lock.
 */
@Immutable
public final class SessionLockRequest {

    private final String theLockName;
    private final long theRequestId;
    private final Session.SessionLockScope theScope;

    /**
     * Constructor.
     *
     * @param lockName the name of the lock
     * @param requestId the id of the request, unique within the session
     * @param scope when the lock is to be released other than by the session
     */
    public SessionLockRequest(String lockName, long requestId,
        Session.SessionLockScope scope) {
        theLockName = lockName;
        theRequestId = requestId;
        theScope = scope;
    }

    /**
     * @return the name of the lock
     */
    public String getLockName() {
        return theLockName;
    }

    /**
     * @return the id of the request
     */
    public long getRequestId() {
        return theRequestId;
    }

    /**
     * @return when the lock is to be released other than by the session
     */
    public Session.SessionLockScope getScope() {
        return theScope;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + theLockName + ", " + theRequestId + "]";
    }
}
