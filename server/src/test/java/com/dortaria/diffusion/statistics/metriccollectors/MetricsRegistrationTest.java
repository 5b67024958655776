package com.dortaria.diffusion.statistics.metriccollectors;

import static com.dortaria.diffusion.statistics.MeasuredEntityName.createMeasuredEntityName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.prometheus.MBeanExportsImpl;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Metrics registered with the metric registry and as MBeans, the rules of the registry, and the
 * interning of composite metrics.
 */
class MetricsRegistrationTest {

    private final DiffusionMetricRegistry registry = new DiffusionMetricRegistryImpl();

    @Test
    void topicMetricsAreRegisteredWithTheRegistryAndAsMBeans() throws Exception {
        final ServerConfigImpl config = new ServerConfigImpl();
        config.setServerName("metrics-test");
        final ManagementServiceImpl management =
            new ManagementServiceImpl(null, null, null, config, null, new MBeanExportsImpl());
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        final ObjectName serverBean = new ObjectName("com.dortaria.diffusion:server=\"metrics-test\",type=TopicMetrics");

        final TopicMetricsImpl server = new TopicMetricsImpl();
        server.registerServerMetrics(registry, management);
        final TopicMetricsImpl collector = new TopicMetricsImpl("c1");
        collector.registerMetricCollector(registry, management,
            DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS, List.of("path"), List.of("a"));
        server.incrementCount();
        server.incrementCount();

        final Map<MeasuredEntityName, ?> registered = registry.getRegisteredMetrics();
        assertEquals(2, registry.getMeasuredEntityNamesByClass("topics").getSecond().size());
        assertEquals(2, registry.getRegisteredMetrics().get(createMeasuredEntityName("topics"))
            .getSecond().get("count").longValue());
        assertTrue(registered.containsKey(
            createMeasuredEntityName("topics").dimension("collector", "c1").dimension("path", "a")));
        assertEquals(2L, mBeanServer.getAttribute(serverBean, "Count"));

        server.unregisterServerMetrics(registry, management);
        assertFalse(mBeanServer.isRegistered(serverBean));
        assertEquals(1, registry.getMeasuredEntityNamesByClass("topics").getSecond().size());
        collector.unregisterMetricCollector(registry, management, List.of("path"), List.of("a"));
        assertTrue(registry.getRegisteredMetrics().isEmpty());
    }

    @Test
    void registryRules() {
        final MeasuredEntityName one = createMeasuredEntityName("things").dimension("id", "1");
        final MeasuredEntityName two = createMeasuredEntityName("things").dimension("id", "2");
        final Map<String, LongMetric> count = Map.of("count", new LongAdderMetric());
        registry.addLongMetrics(one, count);

        assertThrows(IllegalArgumentException.class,
            () -> registry.addLongMetrics(two, Map.of("total", new LongAdderMetric())));
        // The only entity of its class may change its metric names.
        final Map<String, LongMetric> total = Map.of("total", new LongAdderMetric());
        registry.addLongMetrics(one, total);

        final List<String> events = new ArrayList<>();
        registry.addListener(new DiffusionMetricRegistry.Listener() {
            @Override
            public void onLongMetricsAdded(MeasuredEntityName entityName, Map<String, LongMetric> metrics,
                DiffusionMetricRegistry.RegistrationOptions options) {
                events.add("added " + entityName.getDimensionValues() + metrics.keySet());
            }

            @Override
            public void onLongMetricsRemoved(MeasuredEntityName entityName, Map<String, LongMetric> metrics) {
                events.add("removed " + entityName.getDimensionValues() + metrics.keySet());
            }
        });

        // Metrics that were replaced are not removed.
        registry.removeLongMetrics(one, count);
        registry.removeLongMetrics(one, total);
        assertEquals(List.of("added [1][total]", "removed [1][total]"), events);
        assertTrue(registry.getMeasuredEntityNamesByClass("things").getSecond().isEmpty());
    }

    @Test
    void equalCompositesAreInterned() {
        final WeakCompositeInternSet<TopicMetrics> interned =
            WeakCompositeInternSet.create(CompositeTopicMetrics::compose);
        final TopicMetrics a = new TopicMetricsImpl("a");
        final TopicMetrics b = new TopicMetricsImpl("b");

        final TopicMetrics ab = interned.internComposite(a, b);
        assertSame(ab, interned.internComposite(a, b));
        assertNotSame(ab, interned.internComposite(b, a));
        final TopicMetrics c = new TopicMetricsImpl("c");
        assertSame(interned.internComposite(ab, c), interned.internComposite(a, interned.internComposite(b, c)));
    }
}
