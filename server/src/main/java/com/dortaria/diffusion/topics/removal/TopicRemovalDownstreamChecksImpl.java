/*
 * Asks the multiplexers, through MultiplexerManager, about removing a topic downstream, in two
 * steps. precheck gathers one answer per multiplexer and merges them into a
 * DownstreamTopicRemovalState. Any UNSATISFIED answer returns a shared unsatisfied state.
 * Otherwise the result's predicate selects the multiplexers that answered UNKNOWN. query takes
 * such a predicate, asks only the multiplexers it selects, and merges their futures through
 * TopicRemovalStateResponse.combineResponses.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * Topic removal checks against {@link MultiplexerManager}.
 */
public final class TopicRemovalDownstreamChecksImpl implements TopicRemovalDownstreamChecks {
    /**
     * Returned as soon as any multiplexer reports UNSATISFIED. Its predicate matches no
     * multiplexer.
     */
    private static final DownstreamTopicRemovalState UNSATISFIED_REMOVAL_STATE = new DownstreamTopicRemovalState() {
        @Override
        public boolean test(ServerMultiplexer multiplexer) {
            return false;
        }

        @Override
        public boolean isUnsatisfied() {
            return true;
        }
    };

    private final MultiplexerManager theMultiplexerManager;

    /**
     * Construct checks for the given multiplexers.
     *
     * @param multiplexerManager provides access to multiplexers
     */
    public TopicRemovalDownstreamChecksImpl(MultiplexerManager multiplexerManager) {
        this.theMultiplexerManager = multiplexerManager;
    }

    @Override
    public CompletableFuture<DownstreamTopicRemovalState> precheck(BasicTopic topic) {
        return theMultiplexerManager.mapAsync(state -> state.precheckDownstreamTopicRemoval(topic))
            .thenApply(this::combinePrecheckResponses);
    }

    private DownstreamTopicRemovalState combinePrecheckResponses(
            List<ServerMultiplexerState.MultiplexerDownstreamTopicRemovalState> results) {
        List<ServerMultiplexer> unknownMultiplexers = new ArrayList<>(results.size());
        int index = 0;
        // Pairs each result with the multiplexer at the same position in this list, so both lists
        // must share the same order.
        List<ServerMultiplexer> multiplexers = theMultiplexerManager.multiplexers();
        for (ServerMultiplexerState.MultiplexerDownstreamTopicRemovalState result : results) {
            if (result == ServerMultiplexerState.MultiplexerDownstreamTopicRemovalState.UNSATISFIED) {
                return UNSATISFIED_REMOVAL_STATE;
            }

            // The index advances for every result. For example, with results [X, UNKNOWN, X],
            // where X is any value other than UNKNOWN or UNSATISFIED, only multiplexers.get(1) is
            // recorded.
            if (result == ServerMultiplexerState.MultiplexerDownstreamTopicRemovalState.UNKNOWN) {
                unknownMultiplexers.add(multiplexers.get(index++));
            } else {
                index++;
            }
        }

        // If no multiplexer answered UNKNOWN, the list is empty and this predicate matches none.
        return new DownstreamTopicRemovalState() {
            @Override
            public boolean test(ServerMultiplexer multiplexer) {
                return unknownMultiplexers.contains(multiplexer);
            }

            @Override
            public boolean isUnsatisfied() {
                return false;
            }
        };
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> query(
            BasicTopic topic,
            Predicate<ServerMultiplexer> hasUnknownDownstreamState) {
        // The predicate is passed to mapAsync to choose which multiplexers are queried.
        // thenCompose then waits on the combined future built from their responses.
        return theMultiplexerManager.mapAsync(
                state -> state.queryDownstreamTopicRemoval(topic),
                hasUnknownDownstreamState)
            .thenCompose(responses ->
                TopicRemovalStateResponse.combineResponses(responses.toArray(CompletableFuture[]::new)));
    }
}
