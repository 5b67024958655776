package com.dortaria.diffusion.servers;

import java.util.concurrent.Future;

/**
 * Schedules actions required by {@link RemoteServerPrimaryLink remote server
 * primary links} to be carried out at some point in the future.
 *
 */
public interface RemoteServerPrimaryScheduler {

    /**
     * Request to start a link to a primary.
     *
     * @param link the link to be started
     * @param after delay before the request should take place
     * @param activate a link will only connect if the primary initiator's
     * parent remote server is active
     */
    void requestStartLink(RemoteServerPrimaryLink link, long after, boolean activate);

    /**
     * Cancel the start of link to a primary.
     *
     * @param link the link to cancel
     */
    void requestCancelStartLink(RemoteServerPrimaryLink link);

    /**
     * Schedules the given runnable to be run after the provided delay. If no
     * delay provided then the runnable should be executed soon afterwards.
     *
     * @param runnable to schedule
     * @param after delay in ms
     * @return a future for the scheduled runnable
     */
    Future<?> schedule(Runnable runnable, long after);
}
