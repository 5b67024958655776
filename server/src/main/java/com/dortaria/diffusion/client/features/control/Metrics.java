package com.dortaria.diffusion.client.features.control;

import java.util.List;
import java.util.Optional;

/**
 * The metrics feature: metric collectors, and the samples of the server's metrics.
 */
public interface Metrics {

    /**
     * A metric collector: a named definition of metrics to gather.
     */
    interface MetricCollector {

        /**
         * @return the name
         */
        String getName();
    }

    /**
     * A collector of metrics for the sessions that match a filter.
     */
    interface SessionMetricCollector extends MetricCollector {

        /**
         * @return the session filter that selects the sessions
         */
        String getSessionFilter();

        /**
         * @return the session properties whose values group the sessions
         */
        List<String> getGroupByProperties();

        /**
         * @return true if groups that no longer match any session are removed
         */
        boolean removesMetricsWithNoMatches();

        /**
         * @return true if the metrics are exported to Prometheus
         */
        boolean exportsToPrometheus();

        /**
         * @return the maximum number of groups
         */
        int maximumGroups();


        /**
         * Builds session metric collectors.
         */
        interface Builder {
        }
    }

    /**
     * A collector of metrics for the topics that match a selector.
     */
    interface TopicMetricCollector extends MetricCollector {

        /**
         * @return the topic selector expression that selects the topics
         */
        String getTopicSelector();

        /**
         * @return true if the topics are grouped by topic type
         */
        boolean groupsByTopicType();

        /**
         * @return true if the topics are grouped by the topic view that made them
         */
        boolean groupsByTopicView();

        /**
         * @return the number of leading path parts that group the topics; 0 for none
         */
        int groupByPathPrefixParts();

        /**
         * @return true if the metrics are exported to Prometheus
         */
        boolean exportsToPrometheus();

        /**
         * @return the maximum number of groups
         */
        int maximumGroups();


        /**
         * Builds topic metric collectors.
         */
        interface Builder {
        }
    }

    /**
     * An alert raised when a metric meets a condition.
     */
    interface MetricAlert {

        /**
         * @return the name
         */
        String getName();

    }

    /**
     * The kinds of metric.
     */
    enum MetricType {
        /** A value that only goes up. */
        COUNTER,
        /** A value that goes up and down. */
        GAUGE,
        /** Counts of observations in buckets. */
        HISTOGRAM,
        /** Counts of current values in buckets. */
        GAUGE_HISTOGRAM,
        /** Quantiles of observations. */
        SUMMARY,
        /** Information given as labels. */
        INFO,
        /** A set of states, each on or off. */
        STATE_SET,
        /** Not known. */
        UNKNOWN
    }

    /**
     * A sample of a metric.
     */
    interface MetricSample {

        /**
         * @return the name of the metric
         */
        String getName();

        /**
         * @return the names of the labels
         */
        List<String> getLabelNames();

        /**
         * @return the values of the labels, in the order of the names
         */
        List<String> getLabelValues();

        /**
         * @return when the sample was taken, in milliseconds since the epoch, if known
         */
        Optional<Long> getTimestamp();

        /**
         * @return the value
         */
        double getValue();

    }

    /**
     * The samples of one metric.
     */
    interface MetricSampleCollection {

        /**
         * @return the name of the metric
         */
        String getName();

        /**
         * @return the unit of the metric
         */
        String getUnit();

        /**
         * @return the kind of metric
         */
        MetricType getType();

        /**
         * @return the samples
         */
        List<MetricSample> getSamples();

    }
}
