/*
 * Eight threads each take 40 heap buffers from one shared pool and give them all back, repeating
 * for up to 2000 rounds. An identity set records which buffers are currently held. If a buffer is
 * added while already present, the pool handed it to two holders at once. That sets a flag, which
 * ends every thread's loop early and fails the test.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The server's buffer pool: a buffer is held by one thread at a time, also when threads take from
 * the shared cache at once.
 */
class ServerByteBufferPoolImplTest {

    @Test
    void threadsTakingFromTheSharedCacheAreNeverGivenTheSameBuffer() throws Exception {
        final ServerByteBufferPoolImpl pool = new ServerByteBufferPoolImpl();
        // The set compares by identity because ByteBuffer.equals compares remaining contents, so
        // two distinct fresh 64-byte buffers would count as equal.
        final Set<ByteBuffer> held = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
        final AtomicBoolean twice = new AtomicBoolean();
        final ExecutorService threads = Executors.newFixedThreadPool(8);
        final List<Future<?>> results = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            results.add(threads.submit(() -> {
                final List<ByteBuffer> taken = new ArrayList<>();
                // Checking the flag each round stops all threads soon after any one of them sees a
                // duplicate.
                for (int round = 0; round < 2000 && !twice.get(); round++) {
                    // Past the 32 of a thread's own cache, buffers come from and go to the shared
                    // cache.
                    for (int i = 0; i < 40; i++) {
                        final ByteBuffer buffer = pool.provideHeap(64);
                        if (!held.add(buffer)) {
                            twice.set(true);
                        }
                        taken.add(buffer);
                    }
                    for (final ByteBuffer buffer : taken) {
                        // Each buffer is removed from the set before release. Otherwise another
                        // thread that receives the same buffer right after release would be
                        // wrongly flagged.
                        held.remove(buffer);
                        pool.release(buffer);
                    }
                    taken.clear();
                }
            }));
        }
        for (final Future<?> result : results) {
            // get rethrows any exception from a worker, wrapped in ExecutionException, which fails
            // the test.
            result.get();
        }
        threads.shutdown();
        assertFalse(twice.get(), "a buffer was given to two threads at once");
    }
}
