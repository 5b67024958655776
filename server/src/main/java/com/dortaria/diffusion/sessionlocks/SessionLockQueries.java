package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.SessionLockBean;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Map;
import java.util.Optional;

/**
 * Query the allocations of locks.
 *
 * <p>This includes:
 * <ul>
 * <li>Determining whether a sequence number is the latest for the lock
 * <li>Getting the session allocated the lock
 * <li>Viewing the locks currently allocated
 * </ul>
 */
public interface SessionLockQueries {

    /**
     * Identify the continuity of an allocation.
     *
     * <p>The lock may no longer be allocated,
     * or a lock with the specified name has been allocated with a different sequence value.
     *
     * @param lockName identifies the lock
     * @param sequence identifies the allocation of the lock
     * @return whether the specified value identifies the latest allocation
     */
    boolean isCurrentLockSequence(String lockName, long sequence);

    /**
     * Return the allocation of the lock with the specified name.
     *
     * @param lockName the name of a lock
     * @return the bean identifying the allocation, or empty to indicate none
     */
    Optional<SessionLockBean> getLockAllocation(String lockName);

    /**
     * @return the allocations of all locks
     */
    Map<String, SessionLockBean> getAllLockAllocations();


    /**
     * @return whether no lock is allocated
     */
    boolean isEmpty();

    /**
     * @param lockName a lock name
     * @return the details of the lock, or {@code null} if it is not allocated
     */
    ClientControl.SessionLockDetails getLockDetails(String lockName);

    /**
     * @return the details of every allocated lock, by name
     */
    Map<String, ClientControl.SessionLockDetails> getAllLockDetails();
}
