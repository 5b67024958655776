package com.dortaria.diffusion.configuration;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Limits configured timeouts to the longest that the server's timers and sockets accept.
 */
public final class LimitTimeouts {

    private static final Logger LOG = I18nLogger.getLogger(LimitTimeouts.class);

    /**
     * The longest timeout, in milliseconds.
     */
    public static final long MAXIMUM_TIMEOUT = Integer.MAX_VALUE;

    private LimitTimeouts() {
    }

    /**
     * Returns a timeout no longer than {@link #MAXIMUM_TIMEOUT}, warning if it had to be reduced.
     *
     * @param name the name of the timeout, for the warning
     * @param timeout the configured timeout in milliseconds
     * @return the timeout to use
     */
    public static long limitTimeout(String name, long timeout) {
        if (timeout > MAXIMUM_TIMEOUT) {
            LOG.warn("Configured {} of {} ms is reduced to {} ms", name, timeout, MAXIMUM_TIMEOUT);
            return MAXIMUM_TIMEOUT;
        }
        return timeout;
    }
}
