package com.dortaria.diffusion;

/**
 * Decides what happens to the hosting process when the server stops.
 */
public interface ExitManager {

    /**
     * Register the server to be shut down when the hosting process is asked to terminate.
     *
     * @param controller the server to shut down
     */
    void registerShutdownHandler(Shutdown controller);

    /**
     * Exit the hosting process if the server is the process, otherwise do nothing.
     *
     * @param exitStatus the status to exit with
     */
    void exitIfStandalone(ExitStatus exitStatus);
}
