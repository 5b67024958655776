/*
 * Submits 600 tasks spread over seven affinity keys to an execution pool, stops the pool, then
 * checks what the tasks recorded. For each key, the tasks must have run in submission order, all
 * on the same thread. One task throws, and the tasks queued after it on its key must still run.
 * Results go into concurrent maps because worker threads write them while the test thread is still
 * submitting.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * Tasks run by {@link ExecutionPoolImpl}: in order per affinity key, on one thread per key.
 */
class ExecutionPoolImplTest {

    @Test
    void tasksOfOneKeyRunInOrderOnOneThreadAndStopDrainsTheQueues() {
        // Queues of two tasks, so the caller waits for the workers most of the time.
        final ExecutionPoolImpl pool = new ExecutionPoolImpl("test", Thread::new, 3, 2);
        final Map<Integer, List<Integer>> runs = new ConcurrentHashMap<>();
        final Map<Integer, Set<Thread>> threads = new ConcurrentHashMap<>();
        pool.start();

        for (int i = 0; i < 600; i++) {
            // Tasks are spread by i mod 7, so key 0 gets 0, 7, 14 and so on. Since 600 = 7 × 85 +
            // 5, keys 0 to 4 get 86 tasks each and keys 5 and 6 get 85.
            final int key = i % 7;
            final int n = i;
            pool.execute(key, () -> {
                // Task 7 belongs to key 0 and throws before recording anything, so key 0's
                // expected list omits 7 but still holds 14, 21 and the rest.
                if (n == 7) {
                    throw new IllegalStateException("a failing task does not stop its worker");
                }
                runs.computeIfAbsent(key, k -> new ArrayList<>()).add(n);
                threads.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(Thread.currentThread());
            });
        }
        // The assertions read the maps straight after stop, so they depend on stop draining the
        // queued tasks before it returns.
        pool.stop();

        assertEquals(7, runs.size());
        for (int key = 0; key < 7; key++) {
            final List<Integer> expected = new ArrayList<>();
            for (int n = key; n < 600; n += 7) {
                if (n != 7) {
                    expected.add(n);
                }
            }
            assertEquals(expected, runs.get(key), "key " + key);
            // Thread equality is identity, so a set of size one means every task of the key ran on
            // the same Thread object.
            assertEquals(1, threads.get(key).size(), "key " + key);
        }
    }
}
