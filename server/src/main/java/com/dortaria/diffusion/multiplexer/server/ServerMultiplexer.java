package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics.MultiplexerSessionClassStatistics;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerSessionMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Multiplexer interface.
 *
 */
public interface ServerMultiplexer extends Multiplexer {
    /**
     * Evaluate a function against the multiplexer state on the multiplexer thread, blocking the calling thread
     * until the result is available.
     * @param function The function to be evaluated against the multiplexer state.
     * @param <R> The return type of the function.
     * @return The value returned by said function.
     * @throws MultiplexerBlockedException When a timeout is reached.
     * @throws MultiplexerStoppedException If the request was cancelled or failed.
     */
    <R> R evaluate(Function<? super ServerMultiplexerState, ? extends R> function)
        throws MultiplexerBlockedException, MultiplexerStoppedException;

    /**
     * Evaluate a function against the multiplexer state on the multiplexer thread without blocking.
     * @param function The function to be evaluated against the multiplexer state.
     * @param <R> The return type of the function.
     * @return A future completed with the value returned by the function.
     */
    <R> CompletableFuture<R> evaluateAsync(Function<? super ServerMultiplexerState, ? extends R> function);

    /**
     * Returns the statistics shard registered for the given session configuration.
     */
    MultiplexerSessionClassStatistics getSessionClassStatistics(SessionConfig connectorConfig);

    /**
     * Must be called on the multiplexer thread. The collector's counts are pushed into
     * sessionMetrics and reset after each processing cycle.
     */
    MultiplexerSessionMetrics multiplexerSessionMetricsFor(SessionMetrics sessionMetrics);
}
