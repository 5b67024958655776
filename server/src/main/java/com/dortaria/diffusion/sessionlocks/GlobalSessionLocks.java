package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.clients.InternalClient;

import java.util.concurrent.CompletableFuture;

/**
 * Allocates the sequences of session locks, across a cluster where there is
 * one.
 */
public interface GlobalSessionLocks {

    /**
     * Allocates a lock to a session.
     *
     * @param lockName the lock name
     * @param session the session acquiring the lock
     * @return completes with the sequence of the acquisition
     */
    CompletableFuture<Long> lock(String lockName, InternalClient session);

    /**
     * Releases an allocation of a lock.
     *
     * @param lockName the lock name
     * @param sequence the sequence of the acquisition
     */
    void unlock(String lockName, long sequence);
}
