package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Supports ordering of operations and after actions.
 */
@ThreadSafe
final class OperationOrderer {
    private static final Logger LOG = I18nLogger.getLogger(OperationOrderer.class);
    private static final CompletableFuture<Object> NO_OPERATION = ConcurrencyUtilities.nullCompletedFuture();
    private static final CompletableFuture<Void> NO_ACTION = ConcurrencyUtilities.nullCompletedFuture();

    /**
     * lastOperation is the tail of the operation chain, and lastAfterAction is the tail of the
     * after-action chain. Both start as completed futures and are reset to them.
     */
    @GuardedBy("this")
    private CompletionStage<?> lastOperation = NO_OPERATION;
    @GuardedBy("this")
    private CompletionStage<Void> lastAfterAction = NO_ACTION;

    /**
     * Push an operation and after action.
     *
     * @param operation the async operation
     * @param afterAction an action that will execute after operation completes
     * @return a {@link CompletionStage} that completes with the passed operation
     */
    synchronized <U> CompletionStage<U> pushAsynchronousOperation(CompletionStage<U> operation, Runnable afterAction) {
        // The after action runs only once both the earlier after actions and this operation have
        // completed. If either completes exceptionally, the action is skipped and the chain stays
        // exceptional until reset.
        this.lastAfterAction = this.lastAfterAction.runAfterBoth(operation, logAfterAction(afterAction));

        return chain(operation);
    }

    /**
     * Push an operation.
     *
     * @param operation the async operation
     * @return a {@link CompletionStage} that completes with the passed operation
     */
    synchronized <U> CompletionStage<U> pushAsynchronousOperation(CompletionStage<U> operation) {
        // There is no after action, but the after-action chain still joins this operation, so
        // later after actions wait for it.
        this.lastAfterAction = this.lastAfterAction.runAfterBoth(
                operation,
                () -> {});

        return chain(operation);
    }

    /**
     * Push an after action.
     *
     * @param afterAction the after action
     * @return a {@link CompletionStage} that completes after the after-action
     */
    synchronized CompletionStage<Void> pushAfterAction(Runnable afterAction) {
        // lastAfterAction already depends on every operation pushed earlier, so this action also
        // waits for all of them.
        this.lastAfterAction = this.lastAfterAction.thenRun(logAfterAction(afterAction));

        return this.lastAfterAction;
    }

    /**
     * Exceptions from the after action are logged rather than propagated, so a failing action does
     * not make the chain exceptional.
     */
    private static Runnable logAfterAction(Runnable afterAction) {
        return () -> {
            try {
                afterAction.run();
            } catch (Throwable t) {
                LOG.error("CLUSTERING_TOPIC_REPLICATION_AFTER_ACTION_FAILURE", t);
            }
        };
    }

    /**
     * Wait for all operations and after actions completion and then reset.
     */
    synchronized void waitForOperationsAndReset() {
        try {
            // This blocks while holding the monitor, so no operations can be pushed until the wait
            // ends. A failed chain is ignored and reset anyway.
            this.lastAfterAction.toCompletableFuture().get();
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        } catch (ExecutionException ee) {
            // Ignored
        }

        this.lastOperation = NO_OPERATION;
        this.lastAfterAction = NO_ACTION;
    }

    private <T> CompletionStage<T> chain(CompletionStage<T> cs2) {
        final CompletableFuture<?> cf1 = this.lastOperation.toCompletableFuture();

        // If the previous operation has already succeeded, the new stage is returned as it is.
        // Otherwise the result waits for both stages and fails if either fails, so one failure
        // fails every later chained operation until reset.
        if (cf1.isDone() && !cf1.isCompletedExceptionally()) {
            this.lastOperation = cs2;
            return cs2;
        } else {
            final CompletionStage<T> result = cf1.thenCombine(cs2, (x, y) -> y);
            this.lastOperation = result;
            return result;
        }
    }
}
