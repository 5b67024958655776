package com.dortaria.diffusion.client.features.control;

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
         * Builds topic metric collectors.
         */
        interface Builder {
        }
    }

    /**
     * An alert raised when a metric meets a condition.
     */
    interface MetricAlert {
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
    }

    /**
     * The samples of one metric.
     */
    interface MetricSampleCollection {
    }
}
