/*
 * Exercises a round-robin balancer directly and through a StickyLoadBalancerPool, which hands back
 * the same sticky strategy for the same key and context. That strategy keeps returning its first
 * choice, moves to another end point once that choice is unavailable, and drops a choice only when
 * the pool's periodic task runs after the binding reports an end point added later than the
 * choice. One mutable Binding supplies the availability, end point list and last-added time that
 * the strategies read.
 */
package com.dortaria.diffusion.loadbalancing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The round-robin balancer, and sticky balancers from a pool as the control registry uses them.
 */
class LoadBalancersTest {

    private final Binding binding = new Binding("e1", "e2", "e3");

    @Test
    void stickyRoundRobinKeepsItsChoiceUntilUnavailableOrRebalanced() {
        final StickyLoadBalancerPool<String, String, String> pool =
            new StickyLoadBalancerPool<>(new RoundRobinLoadBalancer<>(), 1, 1000L);
        final LoadBalancingStrategy<String> sticky = pool.get("key", "context");

        assertNull(new RoundRobinLoadBalancer<String>().select(new Binding()));
        assertEquals("e1", sticky.select(binding));
        assertEquals("e1", sticky.select(binding));
        assertEquals(sticky, pool.get("key", "context"));

        binding.endPoints.remove("e1");
        assertEquals("e3", sticky.select(binding));

        // Rebalancing forgets only stale choices: those made before an end point was added.
        pool.getPeriodicTask().getSecond().run();
        assertEquals("e3", sticky.select(binding));
        // Set far beyond any choice's time, so the next run of the periodic task sees the choice
        // of e3 as stale; until that run, the choice stays.
        binding.lastAdded = Long.MAX_VALUE;
        assertEquals("e3", sticky.select(binding));
        pool.getPeriodicTask().getSecond().run();
        assertEquals("e2", sticky.select(binding));
    }

    /** The end points of a test. */
    private static final class Binding implements LoadBalancingStrategy.EndPointBinding<String> {

        private final List<String> endPoints;
        private long lastAdded;

        Binding(String... endPoints) {
            this.endPoints = new ArrayList<>(List.of(endPoints));
        }

        @Override
        public boolean isAvailable(String endPoint) {
            return endPoints.contains(endPoint);
        }

        @Override
        public List<String> getAvailableEndPoints() {
            // Hands out the live list, so the removal of e1 is seen by the next select.
            return endPoints;
        }

        @Override
        public long lastAddedTime() {
            return lastAdded;
        }
    }
}
