package com.dortaria.diffusion;

/**
 * The management view of an allocated session lock.
 */
public interface SessionLockBean {

    /**
     * @return the session that holds the lock
     */
    String getSession();

    /**
     * @return the sequence number of the allocation
     */
    long getSequence();
}
