package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

/**
 * Signal whether the code is running at high or standard priority in a multiplexer thread.
 * 
 * For an operation executed in a multiplexer thread, whether a call to get returns HIGH or STANDARD
 * depends on whether the operation was enqueued as a high priority or standard priority task, respectively.
 * 
 * Note: unless set, get returns STANDARD.
 *
 */
public final class MultiplexerCallerPriority {

    /**
     * The task priority for an operation inside a multiplexer thread.
     */
    public enum Priority {
        /** The high task priority. */
        HIGH,
        /** The normal task priority. */
        STANDARD
    }

    /**
     * Not instantiable; all state is the per-thread value below.
     */
    private MultiplexerCallerPriority() {
    }

    /**
     * One value per thread, starting at STANDARD. Nothing here resets it, so a thread keeps the
     * last value set until set is called again.
     */
    private static final FastThreadLocal<Priority> CALLER_PRIORITY = FastThreadLocal.withInitial(() -> Priority.STANDARD);

    /**
     * The priority of the caller task in a multiplexer thread, if any.
     * @return the priority of the currently executing task.
     */
    public static Priority get() {
        return CALLER_PRIORITY.get();
    }

    /**
     * Set the priority of the currently executing task.
     * @param p the priority of the currently executing task.
     */
    public static void set(Priority p) {
        // Set this before each task runs, or the previous task's priority is seen.
        CALLER_PRIORITY.set(p);
    }
}
