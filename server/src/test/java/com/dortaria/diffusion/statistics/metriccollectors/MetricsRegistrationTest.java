/*
 * Registers topic metrics with a metric registry and as platform MBeans, then checks what the
 * registry and the MBean server hold before and after unregistering. A second test shows that
 * registering the only entity of a class again replaces the metric names recorded for that class.
 * A third checks that an intern set hands back one composite per ordered pair of metrics, however
 * the pairs are nested.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import static com.dortaria.diffusion.statistics.MeasuredEntityName.createMeasuredEntityName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.prometheus.MBeanExportsImpl;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Metrics registered with the metric registry and as MBeans, and the interning of composite
 * metrics.
 */
class MetricsRegistrationTest {

    /**
     * JUnit makes a new test instance, and so a new registry, for each test, so entities never
     * carry over.
     */
    private final DiffusionMetricRegistry registry = new DiffusionMetricRegistryImpl();

    @Test
    void topicMetricsAreRegisteredWithTheRegistryAndAsMBeans() throws Exception {
        final ServerConfigImpl config = new ServerConfigImpl();
        config.setServerName("metrics-test");
        // Only the server config and the MBean exports are given; the test expects the server name
        // set above as the server key of the bean below.
        final ManagementServiceImpl management =
            new ManagementServiceImpl(null, null, null, config, null, new MBeanExportsImpl());
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        final ObjectName serverBean =
            new ObjectName("com.dortaria.diffusion:server=\"metrics-test\",type=TopicMetrics");

        // The server-wide metrics are made without a name, the collector's with the name c1.
        final TopicMetricsImpl server = new TopicMetricsImpl();
        server.registerServerMetrics(registry, management);
        final TopicMetricsImpl collector = new TopicMetricsImpl("c1");
        // The collector's entity gets the dimension path with value a, after collector c1.
        collector.registerMetricCollector(registry, management,
            DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS, List.of("path"), List.of("a"));
        // Only the server-wide metrics are incremented, twice, so their count is 2.
        server.incrementCount();
        server.incrementCount();

        // Two entities of class topics: the server-wide one and the collector's.
        assertEquals(2, registry.getMeasuredEntityNamesByClass("topics").getSecond().size());
        assertEquals(2, registry.getRegisteredMetrics().get(createMeasuredEntityName("topics"))
            .getSecond().get("count").longValue());
        assertTrue(registry.getRegisteredMetrics().containsKey(
            createMeasuredEntityName("topics").dimension("collector", "c1").dimension("path", "a")));
        // The MBean reads the same counter as the registry, 2.
        assertEquals(2L, mBeanServer.getAttribute(serverBean, "Count"));

        // Unregistering the server metrics removes both the bean and its entity, leaving the
        // collector's.
        server.unregisterServerMetrics(registry, management);
        assertFalse(mBeanServer.isRegistered(serverBean));
        assertEquals(1, registry.getMeasuredEntityNamesByClass("topics").getSecond().size());
        // The collector is unregistered with the same dimension names and values; afterwards
        // nothing is registered.
        collector.unregisterMetricCollector(registry, management, List.of("path"), List.of("a"));
        assertTrue(registry.getRegisteredMetrics().isEmpty());
    }

    @Test
    void theOnlyEntityOfAClassRegisteredAgainGivesTheClassItsNewMetricNames() {
        final MeasuredEntityName a = createMeasuredEntityName("things").dimension("name", "a");
        // Entity a first registers count, then registers again with total alone.
        registry.addLongMetrics(a, Map.of("count", () -> 1L),
            DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS);
        registry.addLongMetrics(a, Map.of("total", () -> 2L),
            DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS);
        // A second entity, b, registers total.
        registry.addLongMetrics(createMeasuredEntityName("things").dimension("name", "b"), Map.of("total", () -> 3L),
            DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS);

        // Since a was the only entity of things when it registered again, the class's names became
        // total alone, and two entities remain.
        assertEquals(List.of("total"), List.copyOf(registry.getMeasuredEntityNamesByClass("things").getFirst()));
        assertEquals(2, registry.getMeasuredEntityNamesByClass("things").getSecond().size());
    }

    @Test
    void equalCompositesAreInterned() {
        // Each composite is built by CompositeTopicMetrics::compose the first time its parts are
        // seen.
        final WeakCompositeInternSet<TopicMetrics> interned =
            WeakCompositeInternSet.create(CompositeTopicMetrics::compose);
        final TopicMetrics a = new TopicMetricsImpl("a");
        final TopicMetrics b = new TopicMetricsImpl("b");

        final TopicMetrics ab = interned.internComposite(a, b);
        // The same ordered pair gives the same instance, and the reversed pair a different one.
        assertSame(ab, interned.internComposite(a, b));
        assertNotSame(ab, interned.internComposite(b, a));
        final TopicMetrics c = new TopicMetricsImpl("c");
        // Composing ab with c and a with bc give one instance, so nesting does not matter.
        assertSame(interned.internComposite(ab, c), interned.internComposite(a, interned.internComposite(b, c)));
    }
}
