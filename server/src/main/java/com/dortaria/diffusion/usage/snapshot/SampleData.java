package com.dortaria.diffusion.usage.snapshot;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Holder of parameterised information from a single generic sample of a metric. This is serialisation-friendly
 * reflection of a {@link io.prometheus.metrics.model.snapshots.DataPointSnapshot}.
 *
 * @param name the sample name (e.g. metric name, possibly with a suffix like {@code _total})
 * @param labelNames the label names, in order matching {@code labelValues}
 * @param labelValues the label values, in order matching {@code labelNames}
 * @param value the sample value
 * @param timestampMs the scrape timestamp in epoch millis, or {@code null} if not available
 */
@Immutable
public record SampleData(
   String name,
   List<String> labelNames,
   List<String> labelValues,
   double value,
   Long timestampMs
) {
}
