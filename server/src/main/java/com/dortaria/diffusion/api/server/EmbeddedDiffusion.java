package com.dortaria.diffusion.api.server;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ServerConfig;

 /**
 * Represents an embedded instance of Diffusion Server.
 * <p>Use {@link #start()} to start embedded Diffusion server.
 * Override {@link LifecycleListener#onStateChanged(State)} and look for State#STARTED to receive an event when the server started.</p>
 * <p>Embedded Diffusion can be stopped by calling {@link #stop()} method.
 * Override {@link LifecycleListener#onStateChanged(State)} and look for State#STOPPED to receive an event
 * when it has fully stopped.</p>
 * <pre>
 * {@code
 * EmbeddedDiffusion.LifecycleListener listener = new EmbeddedDiffusion.LifecycleListener() {
 *      @Override
 *      public void onStateChanged(EmbeddedDiffusion.State state) {
 *         switch(state) {
 *             case STARTED:
 *                  /// do something
 *                  break;
 *             case STOPPED:
 *                  /// do something
 *                  break;
 *         }
 *      }
 * };
 * diffusion.addLifecycleListener(listener);
 *
 * diffusion.start();
 *
 * diffusion.stop();
 *
 * }
 * </pre>
 * <p>This interface has no implementation: a server is built and started by
 * {@link com.dortaria.diffusion.DiffusionController}, which moves through the same {@link State}s
 * and notifies the same {@link LifecycleListener}s.</p>
 */
public interface EmbeddedDiffusion {

    /**
     * A state of {@link EmbeddedDiffusion}
     */
    static enum  State {
        /**
         * The states are declared in the order a server is expected to move through them, from
         * INITIAL to STOPPED. Listeners receive each new value through onStateChanged. Going by
         * the documented contracts, a server that failed to start is neither started nor stopped,
         * because isStopped is only true after a start followed by a stop.
         */
        INITIAL,
        STARTING,
        STARTED,
        STOPPING,
        /**
         * Wait for this state, not for the return of stop(), to know the server has fully stopped.
         */
        STOPPED
    }

    /**
     * Listener which is notifed when {@link State} changes.
     */
    interface LifecycleListener {
        /**
         * Called when state changes
         * @param state The new state
         */
        void onStateChanged(State state);
    }
    /**
     * This method returns the {@link ServerConfig} object of this instance of {@link EmbeddedDiffusion}
     * @return server configuration
     */
    ServerConfig getConfig();


    /**
     * Start embedded Diffusion server.
     * Override {@link LifecycleListener#onStateChanged(EmbeddedDiffusion.State)} and look for State#STARTED event to
     * receive an event when the server started.
     * @throws APIException if internal error occurs.
     */
    void start() throws APIException;


    /**
     * Stops the embedded server.
     */
    void stop();

     /**
     * Has the server been started.
     * @return true if the server has been started. False if not, eg, it failed to start.
     */
    boolean isStarted();

     /**
     * Has the server been started and then stopped.
     * @return true if the server has been started and then stopped. False if not.
     */
    boolean isStopped();


    /**
     * Adds a listener for state changes.
     *
     * @param listener The {@link LifecycleListener} to call with the state changes.
     */
    void addLifecycleListener(LifecycleListener listener);

    /**
     * Removes a listener for state changes.
     *
     * @param listener The {@link LifecycleListener} to remove
     */
    void removeLifecycleListener(LifecycleListener listener);
}
