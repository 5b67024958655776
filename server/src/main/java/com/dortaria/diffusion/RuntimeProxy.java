package com.dortaria.diffusion;

import net.jcip.annotations.ThreadSafe;

/**
 * The operations of the Java {@link Runtime} that the server uses to manage the process, behind a
 * class that tests can replace.
 */
@ThreadSafe
public class RuntimeProxy {

    private final Runtime runtime = Runtime.getRuntime();

    /**
     * Register a thread to run when the virtual machine shuts down.
     *
     * @param hook the thread
     * @see Runtime#addShutdownHook(Thread)
     */
    public void addShutdownHook(Thread hook) {
        runtime.addShutdownHook(hook);
    }

    /**
     * Deregister a shutdown hook.
     *
     * @param hook the thread
     * @return true if the hook had been registered
     * @throws IllegalStateException if the virtual machine is already shutting down
     * @see Runtime#removeShutdownHook(Thread)
     */
    public boolean removeShutdownHook(Thread hook) {
        return runtime.removeShutdownHook(hook);
    }

    /**
     * Terminate the virtual machine.
     *
     * @param status the exit status
     */
    public void exit(ExitStatus status) {
        runtime.exit(status.getCode());
    }
}
