/*
 * Adds MBeans to an MBeanExportsImpl and reads back the metric snapshots it collects. The beans
 * are records implementing one of two documented interfaces that share a base, with a long gauge
 * and a string map, so the tests can see how names come from the documented type and the getter,
 * how a null map value becomes a label, and that names do not follow the default locale.
 */
package com.dortaria.diffusion.statistics.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

import io.prometheus.metrics.model.snapshots.MetricSnapshot;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The metrics that {@link MBeanExportsImpl} collects from the beans added to it.
 */
class MBeanExportsImplTest {

    /**
     * Both getters are inherited by Alpha and Beta rather than declared in them.
     */
    public interface Base {
        @Description("Items.")
        @Gauge
        long getItems();

        @Description("Tags.")
        Map<String, String> getTagProperties();
    }

    /**
     * The documented types Alpha and Beta give the middle part of each metric name.
     */
    @DocumentedMBean(type = "Alpha", objectNameFormat = "")
    public interface Alpha extends Base {
    }

    @DocumentedMBean(type = "Beta", objectNameFormat = "")
    public interface Beta extends Base {
    }

    /**
     * The record component getTagProperties implements the map getter; items is fixed at 1 here
     * and at 2 for Beta.
     */
    private record AlphaBean(Map<String, String> getTagProperties) implements Alpha, PrometheusMBean {
        @Override
        public long getItems() {
            return 1;
        }
    }

    private record BetaBean(Map<String, String> getTagProperties) implements Beta, PrometheusMBean {
        @Override
        public long getItems() {
            return 2;
        }
    }

    /**
     * A method of a base interface is named after each documented interface that inherits it.
     */
    @Test
    void aMethodTwoInterfacesInheritIsNamedForEach() throws Exception {
        final MBeanExportsImpl exports = new MBeanExportsImpl();
        // One bean of each documented type is added, each under its own object name.
        exports.addMBean(new AlphaBean(Map.of()), new ObjectName("d:type=Alpha"), null, List.of());
        exports.addMBean(new BetaBean(Map.of()), new ObjectName("d:type=Beta"), null, List.of());

        // Names are diffusion_, the lower-cased documented type and a part from the getter: Items
        // gives items, and the map getter TagProperties gives tag.
        assertEquals(Set.of("diffusion_alpha_items", "diffusion_beta_items", "diffusion_alpha_tag",
            "diffusion_beta_tag"), names(exports));
    }

    /**
     * A null value of a map becomes an empty label value.
     */
    @Test
    void aNullValueOfAMapIsAnEmptyLabel() throws Exception {
        final MBeanExportsImpl exports = new MBeanExportsImpl();
        // Collections.singletonMap accepts a null value, which Map.of would refuse.
        exports.addMBean(new AlphaBean(Collections.singletonMap("k", null)), new ObjectName("d:type=Alpha"), null,
            List.of());

        // The label k of the first data point of diffusion_alpha_tag holds the empty string.
        assertEquals("", exports.collect().stream().filter(s -> s.getMetadata().getName().equals("diffusion_alpha_tag"))
            .findFirst().orElseThrow().getDataPoints().get(0).getLabels().get("k"));
    }

    /**
     * Names are lower-cased the same whatever the default locale.
     */
    @Test
    void namesDoNotDependOnTheDefaultLocale() throws Exception {
        final Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            final MBeanExportsImpl exports = new MBeanExportsImpl();
            exports.addMBean(new AlphaBean(Map.of()), new ObjectName("d:type=Alpha"), null, List.of());

            assertEquals(Set.of("diffusion_alpha_items", "diffusion_alpha_tag"), names(exports));
        }
        finally {
            // Restores the JVM-wide default even if the assertion fails, so other tests keep their
            // locale.
            Locale.setDefault(locale);
        }
    }

    /**
     * The metadata names of all collected snapshots, as a set.
     */
    private static Set<String> names(MBeanExportsImpl exports) {
        return exports.collect().stream().map(MetricSnapshot::getMetadata).map(m -> m.getName())
            .collect(Collectors.toSet());
    }
}
