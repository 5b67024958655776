package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * A {@link ReconnectionStrategy} that waits a fixed delay before each attempt.
 */
@Immutable
public final class FixedReconnectionStrategy implements ReconnectionStrategy {

    private final ScheduledExecutorService theExecutor;
    private final long theDelay;

    /**
     * Constructor.
     *
     * @param executor runs the attempts
     * @param delay the delay, in milliseconds
     */
    public FixedReconnectionStrategy(ScheduledExecutorService executor, long delay) {
        theExecutor = executor;
        theDelay = delay;
    }

    @Override
    public void performReconnection(Runnable reconnectionAttempt) {
        theExecutor.schedule(reconnectionAttempt, theDelay, TimeUnit.MILLISECONDS);
    }
}
