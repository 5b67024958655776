package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Supplier;

/**
 * A registry of {@link LongMetric}s, organised by the {@link MeasuredEntityName} being measured and indexed by
 * entity class.
 * <p>
 * All entities of a given class must be registered with the same set of metric names.
 * Listeners are notified as metrics are added and removed.
 */
public interface DiffusionMetricRegistry {

    /**
     * Add a set of {@link LongMetric}s, using {@link RegistrationOptions#DEFAULT_REGISTRATION_OPTIONS} for the
     * registration options. Throws if the metric names are incompatible with those already registered for the
     * entity class.
     *
     * @param entity The name of the entity being measured.
     * @param metrics The metrics associated with the entity.
     */
    default void addLongMetrics(MeasuredEntityName entity, Map<String, LongMetric> metrics)
        throws IllegalArgumentException {
        // This is the same as the three-argument form with DEFAULT_REGISTRATION_OPTIONS, which
        // means the metrics are exported to Prometheus. Every entity of one class must use the
        // same metric names, otherwise IllegalArgumentException is thrown. Registering an entity
        // that is already present replaces its metrics, and listeners then see a removal followed
        // by an addition.
        addLongMetrics(entity, metrics, RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS);
    }

    /**
     * Add a set of {@link LongMetric}s. Throws if the metric names are incompatible with those already registered
     * for the entity class.
     *
     * @param entity The name of the entity being measured.
     * @param metrics The metrics associated with the entity.
     * @param options Options controlling aspects of how and what we register.
     */
    void addLongMetrics(MeasuredEntityName entity, Map<String, LongMetric> metrics,
        final RegistrationOptions options) throws IllegalArgumentException;

    /**
     * Remove a set of {@link LongMetric}.
     * If some other metrics have replaced them, or they are not present, this is a no-op.
     *
     * @param entity The entity name to remove.
     * @param metrics The metrics which must match exactly the ones registered.
     */
    void removeLongMetrics(MeasuredEntityName entity, Map<String, LongMetric> metrics);

    /**
     * Add a listener for metric registry updates.
     *
     * @param listener The listener to add.
     */
    void addListener(Listener listener);

    /**
     * Remove a listener for metric registry updates.
     *
     * @param listener The listener to remove.
     */
    void removeListener(Listener listener);

    /**
     * @return A copy of the current state of the registered metrics.
     */
    Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> getRegisteredMetrics();

    /**
     * All {@link MeasuredEntityName}s of the specified class and list of metric names for that class.
     *
     * @param measuredEntityClass The {@link MeasuredEntityName#getEntityClass()}.
     *
     * @return The list of metric names for this class and the list of {@link MeasuredEntityName}s of that class.
     * Should not be modified.
     */
    Pair<SortedSet<String>, Set<MeasuredEntityName>> getMeasuredEntityNamesByClass(String measuredEntityClass);

    /**
     * Run the given function while holding the registry's lock.
     *
     * @param function to execute.
     * @param <T> The type returned by the given function.
     *
     * @return the value returned by the given function.
     */
    <T> T runWithLock(Supplier<T> function);

    /**
     * The options controlling how and what registrations are made.
     */
    enum RegistrationOptions {
        /**
         * The default options.
         */
        DEFAULT_REGISTRATION_OPTIONS,

        /**
         * Do not export this metric to Prometheus.
         */
        DONT_EXPORT_TO_PROMETHEUS
    }

    /**
     * Listener interface for metric updates.
     */
    interface Listener {

        /**
         * LongMetrics added for the given entity.
         *
         * @param entityName The name of the entity for which the metrics were added.
         * @param metrics The list of metrics added for the entity.
         * @param options Options controlling aspects of how and what to register.
         */
        void onLongMetricsAdded(
            MeasuredEntityName entityName,
            Map<String, LongMetric> metrics,
            RegistrationOptions options);

        /**
         * LongMetrics removed for the given entity.
         *
         * @param entityName The name of the entity to remove.
         * @param metrics The metrics expected to have been removed.
         */
        void onLongMetricsRemoved(MeasuredEntityName entityName,
                                  Map<String, LongMetric> metrics);
    }
}
