/*
 * Collects settings for a session metric collector, then makes immutable collectors from them. The
 * setters change builder fields and return the builder so calls can be chained. `create` copies
 * the current settings into a new private value object, so later setter calls do not change
 * collectors already made. Those value objects compare equal, and hash the same, exactly when all
 * six settings match. The builder is not thread safe, but the collectors it creates are immutable.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Builds {@link Metrics.SessionMetricCollector session metric collectors}.
 */
@NotThreadSafe
public final class SessionMetricCollectorBuilder {

    /**
     * The defaults apply to any setter never called: no export, no grouping properties, no
     * practical group limit and metrics kept when a group has no matches.
     */
    private boolean exportToPrometheus;
    /**
     * The default is an unmodifiable empty list, so collectors built without grouping still hold a
     * list that cannot change.
     */
    private List<String> groupByProperties = Collections.emptyList();
    private int maximumGroups = Integer.MAX_VALUE;
    private boolean removeMetricsWithNoMatches;

    /**
     * @param export whether the metrics are exported to Prometheus
     * @return this builder
     */
    public SessionMetricCollectorBuilder exportToPrometheus(boolean export) {
        exportToPrometheus = export;
        return this;
    }

    /**
     * @param properties the session properties by which sessions are grouped
     * @return this builder
     */
    public SessionMetricCollectorBuilder groupByProperties(List<String> properties) {
        // `List.copyOf` throws `NullPointerException` for a null list or a null element. It also
        // makes an unmodifiable copy, so changes to the caller's list after this call do not reach
        // the builder or its collectors.
        groupByProperties = List.copyOf(properties);
        return this;
    }

    /**
     * @param limit the largest number of groups; further groups share one
     * @return this builder
     */
    public SessionMetricCollectorBuilder maximumGroups(int limit) {
        // The limit is stored as given, with no range check, so zero or a negative value reaches
        // the collector unchanged.
        maximumGroups = limit;
        return this;
    }

    /**
     * @param remove whether a group's metrics are removed when it has no
     *        sessions
     * @return this builder
     */
    public SessionMetricCollectorBuilder removeMetricsWithNoMatches(boolean remove) {
        removeMetricsWithNoMatches = remove;
        return this;
    }

    /**
     * Create a collector.
     *
     * @param name the name of the collector
     * @param sessionFilter the filter of the sessions it gathers
     * @return the collector
     */
    public Metrics.SessionMetricCollector create(String name, String sessionFilter) {
        // A null name or filter fails here with `NullPointerException`. The builder can be reused
        // after this, and collectors made from the same settings share one unmodifiable list.
        return new SessionMetricCollectorImpl(
            Objects.requireNonNull(name),
            Objects.requireNonNull(sessionFilter),
            exportToPrometheus,
            groupByProperties,
            maximumGroups,
            removeMetricsWithNoMatches);
    }

    /**
     * A session metric collector.
     */
    @Immutable
    private static final class SessionMetricCollectorImpl implements Metrics.SessionMetricCollector {
        private final String name;
        private final String sessionFilter;
        private final boolean exportToPrometheus;
        private final List<String> groupByProperties;
        private final int maximumGroups;
        private final boolean removeMetricsWithNoMatches;

        SessionMetricCollectorImpl(
            String name,
            String sessionFilter,
            boolean exportToPrometheus,
            List<String> groupByProperties,
            int maximumGroups,
            boolean removeMetricsWithNoMatches) {
            this.name = name;
            this.sessionFilter = sessionFilter;
            this.exportToPrometheus = exportToPrometheus;
            this.groupByProperties = groupByProperties;
            this.maximumGroups = maximumGroups;
            this.removeMetricsWithNoMatches = removeMetricsWithNoMatches;
        }

        public String getName() {
            return name;
        }

        public String getSessionFilter() {
            return sessionFilter;
        }

        public boolean exportsToPrometheus() {
            return exportToPrometheus;
        }

        public List<String> getGroupByProperties() {
            return groupByProperties;
        }

        public int maximumGroups() {
            return maximumGroups;
        }

        public boolean removesMetricsWithNoMatches() {
            return removeMetricsWithNoMatches;
        }

        @Override
        public int hashCode() {
            // The hash covers the same six fields that `equals` compares, so equal collectors
            // always hash alike.
            return Objects.hash(name, sessionFilter, exportToPrometheus, groupByProperties, maximumGroups,
                removeMetricsWithNoMatches);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // Only this private class can be equal, so another implementation of the interface
            // with the same settings is never equal to this one.
            if (!(o instanceof SessionMetricCollectorImpl)) {
                return false;
            }
            final SessionMetricCollectorImpl other = (SessionMetricCollectorImpl) o;
            return name.equals(other.name) &&
                sessionFilter.equals(other.sessionFilter) &&
                exportToPrometheus == other.exportToPrometheus &&
                groupByProperties.equals(other.groupByProperties) &&
                maximumGroups == other.maximumGroups &&
                removeMetricsWithNoMatches == other.removeMetricsWithNoMatches;
        }

        @Override
        public String toString() {
            // The text leaves out the export flag, the group limit and the removal flag, so two
            // unequal collectors can print the same.
            return "SessionMetricCollector[" + name + ", " + sessionFilter + ", " + groupByProperties + "]";
        }
    }
}
