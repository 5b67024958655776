package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.threads.CacheLinePrePadding;

import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.LongBinaryOperator;

/**
 * A data structure which keeps metric data per thread.
 *
 * @param <D> the type of data in the structure
 */
abstract class AbstractGlobalDataSet<D extends AbstractGlobalDataSet
        .AbstractThreadLocalDataSet<D>> {
    /**
     * The copy-on-write list lets reducers iterate a snapshot while threads are added or removed,
     * without locking.
     */
    private final List<D> all = new CopyOnWriteArrayList<>();
    private final D deadThreadData;
    private final Function<Thread, D> dataConstructor;

    protected AbstractGlobalDataSet(final Function<Thread, D> dataConstructor) {
        this.dataConstructor = dataConstructor;
        // The dead-thread data has a null owner. It is never placed in the list, so owner() is not
        // called on it.
        deadThreadData = dataConstructor.apply(null);
    }

    /**
     * Dead threads are folded in only when a new thread registers. Until then their data stays in
     * the list and is still counted.
     */
    protected final D newThreadLocal() {
        // Fold the data of any dead threads into the shared dead thread data
        for (D existing : all) {
            if (!existing.owner().isAlive()) {
                // The entry is removed before its data is added. A reduce running between the two
                // steps can briefly see a lower total.
                if (all.remove(existing)) {
                    deadThreadData.addAll(existing);
                }
            }
        }
        final D result = dataConstructor.apply(Thread.currentThread());
        all.add(result);
        return result;
    }

    protected final long reduceOpaque(final VarHandle varHandle,
            final LongBinaryOperator reducer) {
        // The reduction starts from the dead-thread data, then folds in each live thread. Opaque
        // reads give each variable's value without ordering against other memory.
        long result = (long) varHandle.getOpaque(deadThreadData);
        for (D threadData : all) {
            result = reducer.applyAsLong(result, (long) varHandle.getOpaque(threadData));
        }
        return result;
    }

    protected final long sumOpaque(final VarHandle varHandle) {
        // For example, dead-thread data of 5 and live threads holding 3 and 4 sum to 12.
        return reduceOpaque(varHandle, (x, y) -> x + y);
    }

    protected final long reduceAcquire(final VarHandle varHandle,
            final LongBinaryOperator reducer) {
        // Acquire reads also order the reads that follow them, unlike the opaque variant.
        long result = (long) varHandle.getAcquire(deadThreadData);
        for (D threadData : all) {
            result = reducer.applyAsLong(result, (long) varHandle.getAcquire(threadData));
        }
        return result;
    }

    protected final long sumAcquire(final VarHandle varHandle) {
        return reduceAcquire(varHandle, (x, y) -> x + y);
    }

    /**
     * Single threads metric data.
     *
     * @param <D> the concrete data type
     */
    abstract protected static class AbstractThreadLocalDataSet<D extends AbstractThreadLocalDataSet<D>>
            extends CacheLinePrePadding {
        private final Thread owner;

        AbstractThreadLocalDataSet(Thread owner) {
            this.owner = owner;
        }

        Thread owner() {
            return owner;
        }

        /**
         * Add the data from the source to this data set.
         *
         * @param other other data set
         */
        abstract void addAll(D other);
    }
}
