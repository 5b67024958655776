package com.dortaria.diffusion.client.session.impl;

import net.jcip.annotations.Immutable;

/**
 * The content of the cancellation of a request to acquire a session lock.
 */
@Immutable
public final class SessionLockRequestCancellation {

    private final String theLockName;
    private final long theRequestId;

    /**
     * Constructor.
     *
     * @param lockName the name of the lock
     * @param requestId the id of the request, unique within the session
     */
    public SessionLockRequestCancellation(String lockName, long requestId) {
        theLockName = lockName;
        theRequestId = requestId;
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

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + theLockName + ", " + theRequestId + "]";
    }
}
