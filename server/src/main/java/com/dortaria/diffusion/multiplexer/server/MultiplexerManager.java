package com.dortaria.diffusion.multiplexer.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The server's multiplexers.
 */
public interface MultiplexerManager {

    /**
     * @return the multiplexer for a new session, chosen to spread the load
     */
    ServerMultiplexer nextMultiplexer();

    /**
     * @return the multiplexers
     */
    List<ServerMultiplexer> multiplexers();

    /**
     * Queues an event on every multiplexer.
     *
     * @param event the event
     */
    void broadcast(BroadcastMultiplexerEvent event);

    /**
     * Applies a function in every multiplexer and waits for the results.
     *
     * @param <R> the result type
     * @param transform the function
     * @return the results, one for each multiplexer
     * @throws MultiplexerBlockedException if the results are not ready in time
     * @throws MultiplexerStoppedException if a multiplexer stops
     */
    <R> List<R> map(Function<? super ServerMultiplexerState, ? extends R> transform);

    /**
     * Applies a function in some multiplexers.
     *
     * @param <R> the result type
     * @param transform the function
     * @param include selects the multiplexers
     * @return completes with the results, one for each multiplexer selected
     */
    <R> CompletableFuture<List<R>> mapAsync(
        Function<? super ServerMultiplexerState, ? extends R> transform,
        Predicate<ServerMultiplexer> include);

    /**
     * Applies a function in every multiplexer.
     *
     * @param <R> the result type
     * @param transform the function
     * @return completes with the results, one for each multiplexer
     */
    default <R> CompletableFuture<List<R>> mapAsync(Function<? super ServerMultiplexerState, ? extends R> transform) {
        return mapAsync(transform, m -> true);
    }
}
