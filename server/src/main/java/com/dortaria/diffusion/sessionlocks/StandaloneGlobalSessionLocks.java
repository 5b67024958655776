/*
 * Single-server allocator and query view over one concurrent map from lock name to allocation.
 * Locking takes the next sequence from a counter, records it under the name and completes
 * immediately. Unlocking removes the entry only when the given sequence is the current one. Every
 * query reads the same map.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.SessionLockBean;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.sessionlocks.SessionLockDetailsImpl;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * A lock server running standalone in a single server.
 */
@ThreadSafe
public final class StandaloneGlobalSessionLocks implements GlobalSessionLocks, SessionLockQueries {

    /**
     * Sequences start at zero and rise by one per allocation: 0, 1, 2 and so on, across all lock
     * names.
     */
    private final AtomicLong nextSequence = new AtomicLong();

    private final Map<String, LockAllocation> allocatedSequences = new ConcurrentHashMap<>();

    @Override
    public CompletableFuture<Long> lock(String name, InternalClient session) {
        long sequence = nextSequence();
        // The put replaces any earlier allocation recorded under the same name.
        allocatedSequences.put(name, new LockAllocation(session.getSessionId().toString(), sequence));
        // The future is already complete, so a caller's completion stage runs at once on the
        // calling thread.
        return CompletableFuture.completedFuture(sequence);
    }

    @Override
    public void unlock(String lockName, long sequence) {
        // Absent names are ignored; the allocation is removed only if the sequence matches the
        // current allocation.
        this.allocatedSequences.computeIfPresent(lockName, (n, v) -> {
            assert sequence == v.getSequence() : n + ":" + v;
            return sequence == v.getSequence() ? null : v;
        });
    }

    private synchronized long nextSequence() {
        return nextSequence.getAndIncrement();
    }

    @Override
    public boolean isCurrentLockSequence(String lockName, long sequence) {
        LockAllocation lock = allocatedSequences.get(lockName);
        // An unallocated name always yields false.
        return lock != null && sequence == lock.getSequence();
    }

    @Override
    public Optional<SessionLockBean> getLockAllocation(String lockName) {
        return Optional.ofNullable(allocatedSequences.get(lockName));
    }

    @Override
    public Map<String, SessionLockBean> getAllLockAllocations() {
        // The unmodifiable view tracks the live map, so later allocations and releases show
        // through it.
        return Collections.unmodifiableMap(allocatedSequences);
    }

    @Override
    public boolean isEmpty() {
        return allocatedSequences.isEmpty();
    }

    @Override
    public ClientControl.SessionLockDetails getLockDetails(String lockName) {
        final LockAllocation allocation = allocatedSequences.get(lockName);
        return allocation == null ? null : toLockDetails(lockName, allocation);
    }

    @Override
    public Map<String, ClientControl.SessionLockDetails> getAllLockDetails() {
        final Map<String, ClientControl.SessionLockDetails> result = new HashMap<>();
        // Builds a new map, so the result is a snapshot that later changes do not affect.
        allocatedSequences.forEach((name, allocation) -> result.put(name, toLockDetails(name, allocation)));
        return result;
    }

    /**
     * The session string recorded at lock time is parsed back into a session id.
     */
    private static ClientControl.SessionLockDetails toLockDetails(String lockName, LockAllocation allocation) {
        return new SessionLockDetailsImpl(
            lockName,
            SessionIdImpl.parseString(allocation.getSession()),
            allocation.getSequence());
    }
}
