package com.dortaria.diffusion.loadbalancing;

import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of partitioned {@link StickyLoadBalancer}s, which partition by
 * partition key and maintain consistency for partition key/endpoint pairings.
 *
 * <P>
 *
 * Instances of this class are thread-safe.
 *
 * @param <P> the type of the partitioning key
 *
 * @param <E> the type of the source or endpoint
 *
 * @param <T> the type of object to balance
 */
@Immutable
public final class StickyLoadBalancerPool<P, E, T> implements Periodic {

    /** The logger for this class */
    private static final Logger LOG = LoggerFactory.getLogger(StickyLoadBalancerPool.class);

    /** The default reset period (one minute) */
    private static final long DEFAULT_RESET_PERIOD = 60 * 1000L;

    /**
     * The cascades from input {@link E endpoint} to the partitioned
     * {@link StickyLoadBalancer}s.
     */
    private final List<Cascade<E, T>> partitions;

    /**
     * The number of partitions, synonymous with the size of the
     * {@link #partitions} {@link List}.
     */
    private final int partitionCount;

    /** The millisecond period to rebalance one partition. */
    private final long rebalancePeriodMillis;

    /**
     * The underlying {@link LoadBalancingStrategy} used by the entire pool of
     * all partitions.
     */
    private final LoadBalancingStrategy<T> rawLoadBalancing;

    /**
     * Constructor.
     *
     * @param rawLoadBalancing the {@link LoadBalancingStrategy} used by all
     * {@link StickyLoadBalancer} partitions in this instance.
     */
    public StickyLoadBalancerPool(LoadBalancingStrategy<T> rawLoadBalancing) {
        // Both values can be overridden by system properties named after this class. The defaults
        // are 31 partitions and a 60000 ms reset period.
        this(
            rawLoadBalancing,
            Integer.getInteger(StickyLoadBalancerPool.class.getName() + ".partitionCount", 31),
            Long.getLong(StickyLoadBalancerPool.class.getName() + ".resetPeriod", DEFAULT_RESET_PERIOD));
    }

    /**
     * Constructor.
     *
     * @param rawLoadBalancing the {@link LoadBalancingStrategy} used by all
     * {@link StickyLoadBalancer} partitions in this instance.
     *
     * @param partitionCount the size of the balancers
     *
     * @param rebalancePeriodMillis the millisecond period to rebalance one
     * partition
     */
    /* package */ StickyLoadBalancerPool(
            LoadBalancingStrategy<T> rawLoadBalancing,
            int partitionCount,
            long rebalancePeriodMillis) {

        // intToPartition divides by partitionCount, so zero partitions would make every get()
        // fail.
        if (partitionCount < 1) {
            throw new IllegalArgumentException("partitionCount not postive [" + partitionCount + "]");
        }
        this.partitionCount = partitionCount;

        this.rebalancePeriodMillis = rebalancePeriodMillis;
        partitions = new ArrayList<>(partitionCount);
        this.rawLoadBalancing = rawLoadBalancing;
        // There is one Cascade per partition index. The list is filled here and never changed
        // afterwards.
        for (int i = 0; i < partitionCount; i++) {
            partitions.add(new Cascade<>(rawLoadBalancing, i));
        }
    }

    /**
     * Determine a partition for an integer.
     *
     * @param i the integer
     *
     * @return the corresponding partition in the range 0..{@link #partitionCount}
     */
    private int intToPartition(int i) {
        // The argument must be non-negative, because Java's % keeps the sign of the dividend. With
        // a non-negative argument the result lies in 0 to partitionCount - 1.
        return i % partitionCount;
    }

    /**
     * Get a sticky {@link LoadBalancingStrategy} for a given source and
     * endpoint.
     *
     * @param partitionKey the partition key
     *
     * @param endpointContext the endpoint context
     *
     * @return a {@link LoadBalancingStrategy} from the cascade, which can be
     * used to balance objects to downstream targets.
     */
    public LoadBalancingStrategy<T> get(P partitionKey, E endpointContext) {
        // Masking clears the sign bit. Math.abs would not work here, because
        // Math.abs(Integer.MIN_VALUE) is still negative. For example, hashCode -1 becomes
        // 2147483647, and 2147483647 % 31 = 1. A null key throws NullPointerException.
        int p = intToPartition(partitionKey.hashCode() & Integer.MAX_VALUE);
        Cascade<E, T> partition = partitions.get(p);
        return partition.get(endpointContext);
    }

    /**
     * Rebalance one partition of {@link #partitionCount} at the current state
     * of the periodic clock.
     */
    private void rebalance() {
        // Only the partition with the highest total stale count is reset in each period. On a tie,
        // Collections.max keeps the earliest partition.
        Cascade<E, T> mostStale = Collections.max(partitions, (o1, o2) -> {
            int a = o1.cumulativeStaleCount();
            int b = o2.cumulativeStaleCount();
            return Integer.compare(a, b);
        });
        // The count is read again because balancers may have changed since the comparison.
        int staleCount = mostStale.cumulativeStaleCount();
        // Nothing is reset when no partition has stale entries.
        if (staleCount > 0) {
            LOG.debug("Rebalancing {}", mostStale);
            mostStale.reset();
        }
    }

    @Override
    public Pair<Long, Runnable> getPeriodicTask() {
        return Pair.of(rebalancePeriodMillis, (Runnable) this::rebalance);
    }

    @Override
    public String toString() {
        // The capacity is a rough guess of 20 characters per partition.
        StringBuilder sb = new StringBuilder(partitionCount * 20);
        sb.append(getClass().getSimpleName()).append('(');
        boolean separator = false;
        for (Cascade<E, T> p : partitions) {
            if (separator) {
                sb.append('|');
            }
            sb.append(p);
            separator = true;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * A tuple for the up/down ends of the cascading sticky
     * {@link LoadBalancingStrategy}, looking up
     * {@link StickyLoadBalancer#get()} on demand if a fresh context is
     * discovered.
     *
     * <P>
     *
     * The state is managed using a CAS compare/compute/replace pattern, so
     * instances of this class are thread-safe.
     *
     * @param <E> the type of the source or endpoint
     *
     * @param <T> the type of object to balance
     */
    @ThreadSafe
    private static final class Cascade<E, T> {

        /**
         * The entire {@link State} of the {@link Cascade}.  Replaced
         * atomically under any mutation.
         */
        private final AtomicReference<State<E, T>> state;

        /** The partition number that this represents. */
        private final int partitionNumber;

        /**
         * The immutable set of {@link StickyLoadBalancer}s for each
         * {@link E context} for this partition, and the head of the cascade.
         */
        @Immutable
        private static final class State<K, T> {

            /**
             * The collection of sticky load balancers for each partition
             * context ({@link E endpoint} or source), with the previous
             * cascade entry as the
             * {@link StickyLoadBalancer#StickyLoadBalancer(LoadBalancingStrategy)}
             * wrapped delegate.
             */
            private final Map<K, StickyLoadBalancer<T>> balancers;

            /**
             * The head of the cascade, either a sticky balancer for the head
             * or the raw balancer.
             */
            private final LoadBalancingStrategy<T> head;

            /**
             * Constructor with no previous balancers.
             *
             * @param rawBalancer the raw delegate
             */
            State(LoadBalancingStrategy<T> rawBalancer) {
                // With no contexts yet, the head is the raw balancer itself.
                balancers = Collections.emptyMap();
                head = rawBalancer;
            }

            /**
             * Constructor with a previous set of balancers.
             *
             * @param previous the previous {@link State}
             *
             * @param context the new partition context {@link K}
             */
            State(State<K, T> previous, K context) {
                // Copy-on-write. The previous map is left untouched, so any thread still holding
                // the old State sees a consistent view.
                balancers = new HashMap<>(previous.balancers.size() + 1);
                balancers.putAll(previous.balancers);
                // Each new context's sticky balancer wraps the previous head. For example, if
                // context A is added and then B, A wraps the raw balancer, B wraps A, and B
                // becomes the head.
                StickyLoadBalancer<T> newHead = new StickyLoadBalancer<>(previous.head);
                balancers.put(context, newHead);
                head = newHead;
            }

            /**
             * @return the total stale count added up across all sticky
             * balancers in this partition.
             */
            int cumulativeStaleCount() {
                int result = 0;
                for (StickyLoadBalancer<T> b : balancers.values()) {
                    result += b.getStaleCount();
                }
                return result;
            }

            /** Reset the population of the {@link #balancers}. */
            public void reset() {
                for (StickyLoadBalancer<T> balancer : balancers.values()) {
                    balancer.reset();
                }
            }
        }

        /**
         * Constructor with useful logging data.
         *
         * @param rawBalancer
         *            the {@link LoadBalancingStrategy} to wrap by sticky
         *            balancers
         *
         * @param partitionNumber the partition number from start to partition
         * count
         */
        Cascade(LoadBalancingStrategy<T> rawBalancer, int partitionNumber) {
            this.partitionNumber = partitionNumber;
            state = new AtomicReference<>(new State<>(rawBalancer));
        }

        /**
         * Get a sticky {@link LoadBalancingStrategy} for a given partition
         * {@link E context}.
         *
         * @param context the partition {@link E context} to stick to
         *
         * @return the {@link LoadBalancingStrategy} for the given cascade,
         * either retrieved from the cascade, or created.
         */
        LoadBalancingStrategy<T> get(E context) {
            // This is a compare-and-set retry loop. If another thread replaced the state first,
            // the lookup is repeated, and it finds the other thread's balancer if that thread
            // added the same context. Each context therefore ends up with exactly one balancer,
            // and a losing newState is discarded.
            while (true) {
                State<E, T> previous = state.get();
                LoadBalancingStrategy<T> existing = previous.balancers.get(context);
                if (existing != null) {
                    return existing;
                }
                State<E, T> newState = new State<>(previous, context);
                if (state.compareAndSet(previous, newState)) {
                    return newState.head;
                }
            }
        }

        /**
         * @return the total stale count added up across all sticky
         * balancers in this partition.
         */
        int cumulativeStaleCount() {
            // This reads a single snapshot of the state, so concurrent additions are either wholly
            // counted or not counted at all.
            return state.get().cumulativeStaleCount();
        }

        /** Reset the population of the balancers in the current state. */
        void reset() {
            // The balancers are reset in place and the state is not replaced, so every context
            // keeps its balancer and its position in the cascade.
            state.get().reset();
        }

        @Override
        public String toString() {
            return "partition " + partitionNumber + ", staleCount=" + cumulativeStaleCount();
        }
    }

    /**
     * @return the backing {@link LoadBalancingStrategy}, used by all partitions
     * in this instance.
     */
    public LoadBalancingStrategy<T> getRawLoadBalancer() {
        return rawLoadBalancing;
    }
}
