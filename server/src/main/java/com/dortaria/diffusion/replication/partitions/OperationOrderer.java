package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Executes one-shot operations in order. Operations are assumed
 * to complete, and track completion futures accordingly, but they can fail
 * if they start executing before an operation they are dependent on has
 * failed.
 *
 * <p>After each operation completes successfully, after actions can be
 * submitted which will run once the latest operation has completed.
 * These after actions are run in order on a caller runs executor.
 */
@ThreadSafe
final class OperationOrderer {

    /**
     * These sentinels are compared by identity in assertNoOperationsSinceLastReset. Reset must
     * reassign these exact instances.
     */
    private static final CompletableFuture<Object> NO_OPERATION = CompletableFuture.completedFuture(null);
    private static final CompletableFuture<Void> NO_ACTION = CompletableFuture.completedFuture(null);

    /**
     * Executor for after actions, which runs them on the caller thread.
     */
    private final Executor afterActionExecutor = new CallerRunsSerialExecutor();

    @GuardedBy("this")
    private CompletionStage<?> lastOperation = NO_OPERATION;
    @GuardedBy("this")
    private CompletionStage<Void> lastAfterAction = NO_ACTION;

    /**
     * Add an asynchronous operation that has no after action.
     */
    synchronized <U> CompletionStage<U> pushAsynchronousOperation(CompletionStage<U> operation) {
        return pushAsynchronousOperation(operation, () -> { });
    }

    /**
     * Submit an operation and register an action to run when it succeeds,
     * after any previous after actions.
     *
     * @param operation the new operation
     * @param afterAction the action to run after the operation has completed
     * @param <U> return type of the operation
     * @return the operation
     */
    synchronized <U> CompletionStage<U> pushAsynchronousOperation(CompletionStage<U> operation, Runnable afterAction) {
        // Each after action waits for both the previous after action and this operation, so after
        // actions run in submission order. If any operation fails, its after action and every
        // later one are skipped until waitForOperationsAndReset.
        lastAfterAction = chain(lastAfterAction, operation).thenRunAsync(afterAction, afterActionExecutor);
        // The returned stage completes only after every earlier operation. A failure in any
        // earlier operation also fails this one.
        final CompletionStage<U> chainedOperations = chain(lastOperation, operation);
        lastOperation = chainedOperations;
        return chainedOperations;
    }

    /**
     * Run an after action after the operation before this one has completed successfully.
     * @param afterAction the action to run after the previous operation has completed
     * @return completion stage for the last after action
     */
    synchronized CompletionStage<Void> pushAfterAction(Runnable afterAction) {
        // This is not added to lastOperation, so it does not count as an operation for
        // assertNoOperationsSinceLastReset.
        lastAfterAction = lastAfterAction.thenRunAsync(afterAction, afterActionExecutor);
        return lastAfterAction;
    }

    /**
     * Wait for all after actions to finish, then reset to having no operations.
     */
    synchronized void waitForOperationsAndReset() {
        try {
            // This blocks while holding the lock, so pushes from other threads wait until every
            // queued after action has finished.
            lastAfterAction.toCompletableFuture().get();
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            // This means an operation failed, but that's fine
        }
        // Resetting to the sentinels also discards any failure in the chain, so later after
        // actions run again.
        lastOperation = NO_OPERATION;
        lastAfterAction = NO_ACTION;
    }

    /**
     * Helper to chain two completion stages to return the value of the
     * second. If either completion stage fails, this will fail but it will
     * only fail once both stages have finished.
     * <p>
     * If both stages fail, then the completion exception from the first
     * one could be propagated or the second one. It's implementation specific.
     *
     * @param cf1 the first completion stage
     * @param cf2 the second completion stage
     * @return a stage which will complete after both the previous stages and return the value of this one
     */
    private static <T> CompletionStage<T> chain(CompletionStage<?> cf1, CompletionStage<T> cf2) {
        return cf1.thenCombine(cf2, (x, y) -> y);
    }

    synchronized void assertNoOperationsSinceLastReset() throws IllegalStateException {
        if (lastOperation != NO_OPERATION) {
            throw new IllegalStateException("Potentially incomplete operations");
        }
    }

    /**
     * Caller runs serial executor. Executes tasks in order on successive calls to execute.
     */
    @ThreadSafe
    private static final class CallerRunsSerialExecutor implements Executor {

        @GuardedBy("this")
        private final List<Runnable> firstQueue = new ArrayList<>();

        @GuardedBy("this")
        private final List<Runnable> secondQueue = new ArrayList<>();

        @GuardedBy("this")
        private List<Runnable> queue = firstQueue;
        @GuardedBy("this")
        private boolean running;

        @Override
        public void execute(Runnable task) {
            synchronized (this) {
                queue.add(task);
            }
            // Only the thread that finds the executor idle runs tasks. Other callers, including
            // tasks calling execute, only enqueue and return, and their tasks run in a later batch
            // on the running thread.
            if (shouldRun()) {
                do {
                    final List<Runnable> queueToProcess = swapQueues();
                    // Tasks run outside the lock. Tasks added meanwhile go to the other list, so
                    // this list can be cleared afterwards.
                    queueToProcess.forEach(Runnable::run);
                    queueToProcess.clear();
                }
                while (moreToDo());
            }
        }

        private synchronized boolean shouldRun() {
            if (running) {
                return false;
            }
            running = true;
            return true;
        }

        private synchronized boolean moreToDo() {
            // Clearing running in the same locked check as the emptiness test means a task added
            // after this returns starts a new runner rather than being stranded.
            if (queue.isEmpty()) {
                running = false;
                return false;
            }
            return true;
        }

        private synchronized List<Runnable> swapQueues() {
            final List<Runnable> queueToProcess = queue;
            queue = queueToProcess == firstQueue ? secondQueue : firstQueue;
            return queueToProcess;
        }
    }
}
