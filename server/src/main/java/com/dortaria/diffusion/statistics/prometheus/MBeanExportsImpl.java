package com.dortaria.diffusion.statistics.prometheus;

import com.dortaria.diffusion.api.metrics.Counter;
import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.Ignore;
import com.dortaria.diffusion.api.metrics.Info;
import com.dortaria.diffusion.api.metrics.MBeanExports;
import com.dortaria.diffusion.api.metrics.Named;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.utils.tuple.Pair;

import io.prometheus.metrics.model.registry.MultiCollector;
import io.prometheus.metrics.model.snapshots.CounterSnapshot;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.InfoSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;
import io.prometheus.metrics.model.snapshots.PrometheusNaming;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * MBeanExportsImpl with following tasks:
 * <ol>
 *     <li>Manage internal map of MBeans with addMBean/removeMBean methods.</li>
 *     <li>Convert each MBean entry into Prometheus metric value.</li>
 *     <li>Provide the list of metrics via {@link MultiCollector#collect()}.</li>
 * </ol>
 */
@ThreadSafe
public final class MBeanExportsImpl implements MultiCollector, MBeanExports {

    private static final Logger LOG = I18nLogger.getLogger(MBeanExportsImpl.class);

    /**
     * Replaces every character outside [a-zA-Z0-9_], and a leading digit, with "_". For example
     * "Client-Type" becomes "client_type" and "1st" becomes "_st".
     */
    private static final Pattern INVALID_CHARACTERS = Pattern.compile("([^a-zA-Z0-9_]|^[0-9])");

    /**
     * Keyed by ObjectName, so adding a bean under a name already present replaces the earlier bean
     * instead of adding a second data point.
     */
    private final ConcurrentMap<ObjectName, MBeanDetails> mBeans = new ConcurrentHashMap<>();
    /**
     * Holds derived names per interface and Method and per raw label key, so the string work is
     * done once rather than on every scrape.
     */
    private final ConcurrentMap<Pair<Class<?>, Method>, String> methodNamesCache = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, String> labelNamesCache = new ConcurrentHashMap<>();

    @Override
    public MetricSnapshots collect() {
        // First, order the mbeans by class
        final Map<Class<?>, List<MBeanDetails>> mBeansByInterface = new LinkedHashMap<>();
        // Iterating a ConcurrentHashMap view never throws ConcurrentModificationException; beans
        // added or removed during a scrape may or may not be included.
        for (final MBeanDetails details : mBeans.values()) {
            final PrometheusMBean mBean = details.mBean;
            final Class<?> documentedInterface = PrometheusMBean.getDocumentedInterface(mBean);
            // A bean with no documented interface is logged and skipped on every scrape, rather
            // than failing the whole collection.
            if (documentedInterface == null) {
                final String mBeanClass = mBean.getClass().getName();
                LOG.error("MBEAN_INTERFACE_NOT_FOUND", mBeanClass);
                continue;
            }

            // Beans sharing an interface are grouped so each method yields one metric family with
            // one data point per bean. LinkedHashMap keeps the order in which interfaces were
            // first seen.
            mBeansByInterface.computeIfAbsent(documentedInterface, k -> new ArrayList<>()).add(details);
        }

        final MetricSnapshots.Builder snapshotsBuilder = MetricSnapshots.builder();

        for (final Map.Entry<Class<?>, List<MBeanDetails>> entry : mBeansByInterface.entrySet()) {
            final Class<?> documentedInterface = entry.getKey();
            // Reflect all public methods, both declared and inherited
            for (final Method method : documentedInterface.getMethods()) {
                // Don't collect anything that's annotated with @Ignore or isn't @Description'd
                final Ignore ignore = method.getAnnotation(Ignore.class);
                final Description description = method.getAnnotation(Description.class);
                // Methods lacking @Description, marked @Ignore, or failing the signature check are
                // silently left out. The description text becomes the metric help.
                if (ignore == null && description != null && hasValidSignature(method)) {
                    try {
                        // Produce a sample for each method
                        final MetricSnapshot snapshot = createSnapshot(
                            documentedInterface,
                            entry.getValue(),
                            method,
                            description
                        );
                        if (snapshot != null) {
                            snapshotsBuilder.metricSnapshot(snapshot);
                        }
                    } catch (ReflectiveOperationException e) {
                        // A reflective failure drops only this metric. The IllegalStateException
                        // from isCounterType is not caught here and escapes collect.
                        LOG.warn("MBEAN_SAMPLE_CREATE_FAILED", method, e);
                    }
                }
            }
        }

        return snapshotsBuilder.build();
    }

    @Override
    public void addMBean(
        PrometheusMBean mBean,
        ObjectName objectName,
        String name,
        List<Pair<String, String>> additionalProperties
    ) {
        // Works on a copy so appending "name" never alters the caller's list. "name" goes last, so
        // it overwrites an additional property whose key sanitizes to the same label.
        List<Pair<String, String>> properties = new ArrayList<>(additionalProperties);
        if (name != null) {
            properties.add(Pair.of("name", name));
        }
        mBeans.put(objectName, new MBeanDetails(mBean, properties));
    }

    @Override
    public void removeMBean(ObjectName objectName) {
        mBeans.remove(objectName);
    }

    private static boolean hasValidSignature(Method method) {
        // The metric can only return a single value
        if (method.getParameterTypes().length != 0) {
            return false;
        }

        // The metric value must be an integral number, a Map, a Date or a String.
        final Class<?> returnType = method.getReturnType();
        // Any other return type, such as double or boolean, is skipped without a log entry.
        return isIntegralType(returnType) ||
            Map.class.isAssignableFrom(returnType) ||
            Date.class.isAssignableFrom(returnType) ||
            String.class.isAssignableFrom(returnType);
    }

    /**
     * Only these types become counters or gauges. Map, Date and String results pass
     * hasValidSignature but are published as info metrics.
     */
    private static boolean isIntegralType(Class<?> type) {
        return
            type == long.class ||
            Long.class.isAssignableFrom(type) ||
            type == int.class ||
            Integer.class.isAssignableFrom(type) ||
            type == short.class ||
            Short.class.isAssignableFrom(type) ||
            type == byte.class ||
            Byte.class.isAssignableFrom(type);
    }

    private MetricSnapshot createSnapshot(
        Class<?> documentedInterface,
        List<MBeanDetails> detailsForInterface,
        Method method,
        Description description
    ) throws ReflectiveOperationException {
        // Gather the data we need to create the snapshot using reflection
        final String unit = unit(method);
        final String metricName = metricName(documentedInterface, method, unit);
        final List<SnapshotDataPoint> dataPoints = dataPoints(detailsForInterface, method);

        // For info metrics the content travels in labels and the numeric value is not used.
        if (!isIntegralType(method.getReturnType())) {
            return infoSnapshot(
                metricName,
                description.value(),
                dataPoints
            );
        }

        // isCounterType throws when a numeric method has both @Gauge and @Counter, or neither.
        if (isCounterType(method)) {
            return counterSnapshot(
                metricName,
                description.value(),
                dataPoints
            );
        }

        return gaugeSnapshot(
            metricName,
            description.value(),
            dataPoints
        );
    }

    private List<SnapshotDataPoint> dataPoints(List<MBeanDetails> detailsForInterface, Method method)
        throws ReflectiveOperationException {
        // One data point per bean, in group order. A non-numeric result is recorded as 0. An
        // exception from any single bean abandons the metric for all beans.
        final List<SnapshotDataPoint> dataPoints = new ArrayList<>(detailsForInterface.size());

        // Gather the data points into the list
        for (MBeanDetails mBeanDetails : detailsForInterface) {
            // Get the bean's value
            final Object value = method.invoke(mBeanDetails.mBean);

            // Create the label map
            final Map<String, String> labelsMap = labels(value, mBeanDetails, method);

            // Work out the value-of-interest
            final double doubleValue = value instanceof Number number ? number.doubleValue() : 0;

            // Then create the snapshot with it
            dataPoints.add(new SnapshotDataPoint(toLabels(labelsMap), doubleValue));
        }

        return dataPoints;
    }

    private static MetricSnapshot infoSnapshot(
        final String metricName,
        final String help,
        final List<SnapshotDataPoint> dataPoints
    ) {
        final InfoSnapshot.Builder builder = InfoSnapshot.builder()
            .name(PrometheusNaming.sanitizeMetricName(metricName))
            .help(help);
        for (final SnapshotDataPoint dataPoint : dataPoints) {
            builder.dataPoint(InfoSnapshot.InfoDataPointSnapshot.builder()
                .labels(dataPoint.labels)
                .build());
        }
        return builder.build();
    }

    private static MetricSnapshot counterSnapshot(
        final String metricName,
        final String help,
        final List<SnapshotDataPoint> dataPoints
    ) {
        final CounterSnapshot.Builder builder = CounterSnapshot.builder()
            .name(metricName)
            .help(help);
        for (final SnapshotDataPoint dataPoint : dataPoints) {
            builder.dataPoint(CounterSnapshot.CounterDataPointSnapshot.builder()
                .value(dataPoint.value)
                .labels(dataPoint.labels)
                .build());
        }
        return builder.build();
    }

    private static MetricSnapshot gaugeSnapshot(
        final String metricName,
        final String help,
        final List<SnapshotDataPoint> dataPoints
    ) {
        final GaugeSnapshot.Builder builder = GaugeSnapshot.builder()
            .name(metricName)
            .help(help);
        for (final SnapshotDataPoint dataPoint : dataPoints) {
            builder.dataPoint(GaugeSnapshot.GaugeDataPointSnapshot.builder()
                .value(dataPoint.value)
                .labels(dataPoint.labels)
                .build());
        }
        return builder.build();
    }

    /**
     * Labels.of pairs names with values by index, relying on keySet and values of one map
     * iterating in the same order.
     */
    private static Labels toLabels(final Map<String, String> labelsMap) {
        final String[] names = labelsMap.keySet().toArray(String[]::new);
        final String[] values = labelsMap.values().toArray(String[]::new);
        return Labels.of(names, values);
    }

    /**
     * Get the unit for the value of the method.
     *
     * @param method The method to get a unit for.
     *
     * @return The unit, as published by the @Gauge or @Counter annotation.
     */
    private static String unit(Method method) {
        // @Gauge is checked first. The combination with @Counter is rejected later, but only for
        // numeric methods.
        final Gauge gauge = method.getAnnotation(Gauge.class);
        if (gauge != null) {
            return gauge.value();
        }

        final Counter counter = method.getAnnotation(Counter.class);
        if (counter != null) {
            return counter.value();
        }

        // No unit found
        return "";
    }

    private Map<String, String> labels(
        Object value,
        MBeanDetails beanDetails,
        Method method
    ) throws ReflectiveOperationException {
        final Info info = method.getAnnotation(Info.class);

        // Insertion order is properties, then value-derived labels, then @Info extras. A later put
        // whose sanitized key matches an earlier one replaces it.
        final Map<String, String> labels = new LinkedHashMap<>();

        // Add any additional properties that should always be added
        for (final Pair<String, String> property : beanDetails.properties) {
            putLabel(labels, property.getFirst(), property.getSecond());
        }

        // If the metric returns a map, then add any items in it
        if (value instanceof Map) {
            // A null value in the map becomes an empty label value.
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putLabel(labels, entry.getKey().toString(),
                    entry.getValue() == null ? "" : entry.getValue().toString());
            }
        } else if (!(value instanceof Number)) {
            // If the metric returns something else other than a number, then add it as a label named "value" or user
            // defined
            final String key = info == null ? "value" : info.key();
            // A null result becomes an empty label value.
            putLabel(labels, key, value == null ? "" : value.toString());
        }

        // If the method is annotated with @Info then add any labels it says are required
        if (info != null && info.additional().length != 0) {
            // additional holds key and method-name pairs. With assertions disabled, an odd length
            // instead throws ArrayIndexOutOfBoundsException in addInfoLabels.
            assert info.additional().length % 2 == 0;
            addInfoLabels(beanDetails.mBean, info, labels);
        }

        return labels;
    }

    private void putLabel(final Map<String, String> labels, final String key, final String value) {
        // After lowercasing and replacement, a leading run of two or more underscores collapses to
        // one, so "__x" becomes "_x".
        final String sanitizedName = labelNamesCache.computeIfAbsent(key, (k -> {
            final String lowerCaseKey = key.toLowerCase(Locale.US);
            final String sanitized = INVALID_CHARACTERS.matcher(lowerCaseKey).replaceAll("_");
            return sanitized.replaceAll("^__+", "_");
        }));
        labels.put(sanitizedName, value);
    }

    private void addInfoLabels(
        PrometheusMBean mBean,
        Info info,
        Map<String, String> labels
    ) throws ReflectiveOperationException {
        for (int i = 0; i < info.additional().length; i += 2) {
            final String key = info.additional()[i];
            final String methodName = info.additional()[i + 1];

            // Resolved by name on the runtime class and limited to public no-argument methods. A
            // missing method raises NoSuchMethodException, which drops the metric.
            final Method additionalMethod = mBean.getClass().getMethod(methodName);
            final Object additionalValue = additionalMethod.invoke(mBean);

            putLabel(labels, key, additionalValue == null ? "" : additionalValue.toString());
        }
    }

    /**
     * Is the numeric value published by this class a counter, or just a gauge?
     *
     * @param method The method to determine the value of.
     *
     * @return True if the metric is a counter, false if it is not.
     */
    private static boolean isCounterType(Method method) {
        final Gauge gauge = method.getAnnotation(Gauge.class);
        final Counter counter = method.getAnnotation(Counter.class);
        if (gauge != null && counter != null) {
            throw new IllegalStateException(
                String.format("%s is annotated with both @Gauge and @Counter, which are incompatible", method.getName())
            );
        }

        if (gauge == null && counter == null) {
            throw new IllegalStateException(
                String.format(
                    "The metric supplied by method %s has a numeric value so the method must be " +
                        "annotated with either @Gauge or @Counter",
                    method.getName()
                )
            );
        }

        return counter != null;
    }

    /**
     * Caching facility for metric names.
     *
     * @param documentedInterface The interface defining the metric method.
     * @param method The method defining what this metric is about.
     * @param unit The unit of the value
     *
     * @return The metric name.
     */
    private String metricName(Class<?> documentedInterface, final Method method, final String unit) {
        // Cached by interface and Method, so the unit from the first call fixes the name from then
        // on. A method inherited by two interfaces gets a name for each.
        return methodNamesCache.computeIfAbsent(
            Pair.of(documentedInterface, method),
            k -> computeMetricName(documentedInterface, method, unit)
        );
    }

    /**
     * Build a metric name based on an interface and a method.
     *
     * @param documentedInterface The interface containing relevant metadata - its @DocumentedMBean type is the
     *                            subsystem name
     *
     * @param method              The method defining the metric
     *
     * @param unit                The unit of the value (if not a map, in which case this will be empty)
     *
     * @return The metric name to use to present the sample in Prometheus
     */
    private static String computeMetricName(Class<?> documentedInterface, final Method method, final String unit) {
        // Allow the use of @Named
        final Named nameOverride = method.getAnnotation(Named.class);
        if (nameOverride != null) {
            // The @Named value is used verbatim, with no prefix, subsystem or unit added.
            return nameOverride.value();
        }

        // Derive the metric name from the method name, dropping "get" and a trailing "Properties" for maps
        String camelCaseName = method.getName().replaceFirst("get", "");
        // Applies only when the declared return type is exactly Map, not a subtype. For example
        // getSessionProperties becomes "Session".
        if (camelCaseName.endsWith("Properties") && method.getReturnType() == Map.class) {
            camelCaseName = camelCaseName.substring(0, camelCaseName.length() - "Properties".length());
        }

        final StringBuilder name = new StringBuilder();

        // Use a common prefix
        name.append("diffusion_");

        // Prepend the subsystem name
        final DocumentedMBean beanDocs = documentedInterface.getAnnotation(DocumentedMBean.class);
        // The interface must carry @DocumentedMBean; otherwise beanDocs is null and this throws
        // NullPointerException.
        String type = beanDocs.type();

        name.append(camelCaseToSnakeCase(type)).append('_');

        // Append the metric name
        String snakeCaseName = camelCaseToSnakeCase(camelCaseName);
        name.append(snakeCaseName);

        // Append the units, if they aren't already part of the metric name
        if (!unit.isEmpty() && !snakeCaseName.endsWith(unit)) {
            name.append('_').append(unit);
        }

        return name.toString();
    }

    private static String camelCaseToSnakeCase(String s) {
        // Splits only at a lower-to-upper boundary, so runs of capitals stay joined:
        // "HTTPRequests" becomes "httprequests".
        return s.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
    }

    /**
     * Record containing the current MBean instance, which is expected to be effectively immutable, as well as any
     * additional properties to add as labels.
     */
    private record MBeanDetails(PrometheusMBean mBean, List<Pair<String, String>> properties) {
    }

    private record SnapshotDataPoint(Labels labels, double value) {
    }
}
