package com.dortaria.diffusion.timeout;

import java.util.concurrent.TimeUnit;

/**
 * Interface for entities wanting to submit scheduled work with request timeouts.
 */
public interface TimeoutSupervisor {
    /**
     * Default outbound request timeout. Used if no timeout supplied as request parameter.
     */
    long OUTBOUND_REQUEST_TIMEOUT = Long.getLong("diffusion.request.timeout", 30_000);

    /**
     * @param task the task to execute on expiry
     * @param delay the delay before executing
     * @param unit the units for the delay
     * @return a way of cancelling the work, if still in timeout window
     */
    Cancellable scheduleTimeout(TimeoutTask task, long delay, TimeUnit unit);
}
