/*
 * Converts Prometheus metric snapshots to older family names by writing them with the supplied
 * writer into a buffer and then rewriting the text line by line. Names lose a trailing _total and
 * then _info, then pass through a fixed override table. TYPE lines also report info as gauge. A
 * first pass collects the names declared on TYPE lines, and a second pass rewrites HELP, TYPE and
 * sample lines while copying other lines and the original line breaks unchanged.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.utils.CharsetUtils;

import io.prometheus.metrics.expositionformats.ExpositionFormatWriter;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Views the prometheus-client metrics in the legacy text format.
 */
public final class LegacyTextFormat {
    private static final String HELP_PREFIX = "# HELP ";
    private static final String TYPE_PREFIX = "# TYPE ";
    /**
     * Applied after suffix stripping. For example, diffusion_log_events_total is stripped to
     * diffusion_log_events and then mapped to diffusion_log_events_count, while
     * diffusion_topics_total becomes diffusion_topics and maps back to diffusion_topics_total.
     */
    private static final Map<String, String> LEGACY_NAME_REWRITES = new HashMap<>();

    static {
        // Keys are the prometheus-client normalized metric families, values are the legacy text format family names.
        LEGACY_NAME_REWRITES.put("diffusion_license", "diffusion_license");
        LEGACY_NAME_REWRITES.put("diffusion_log_events", "diffusion_log_events_count");
        LEGACY_NAME_REWRITES.put("diffusion_release", "diffusion_release");
        LEGACY_NAME_REWRITES.put("diffusion_topics", "diffusion_topics_total");
        LEGACY_NAME_REWRITES.put("diffusion_topics_current", "diffusion_topics_count");
    }

    private LegacyTextFormat() {
    }

    /**
     * Write the snapshots in the legacy prometheus-client Prometheus text format 0.0.4.
     * @param out the output stream to write to.
     * @param writer the {@link ExpositionFormatWriter} to use.
     * @param snapshots the {@link MetricSnapshots} to write.
     * @throws IOException if there is a problem.
     */
    public static void write004(
            OutputStream out,
            ExpositionFormatWriter writer,
            MetricSnapshots snapshots) throws IOException {
        // The whole output is buffered because the rewrite works on the complete text, decoded and
        // re-encoded as UTF-8.
        var legacyOutput = new ByteArrayOutputStream();
        writer.write(legacyOutput, snapshots);
        String rewritten = rewriteLegacyTextPayload(legacyOutput.toString(CharsetUtils.UTF8));
        out.write(rewritten.getBytes(CharsetUtils.UTF8));
    }

    private static String rewriteLegacyTextPayload(String payload) {
        // The limit of -1 keeps trailing empty strings, so "a\n" splits to ["a", ""] and rejoins
        // as "a\n" with its final newline intact.
        String[] lines = payload.split("\n", -1);
        Map<String, String> metricNameRewrites = new HashMap<>();

        for (String line : lines) {
            if (line.startsWith(TYPE_PREFIX)) {
                int nameStart = TYPE_PREFIX.length();
                int typeStart = line.indexOf(' ', nameStart);
                // A name must be non-empty and followed by a space; TYPE lines without that shape
                // add nothing to the map.
                if (typeStart > nameStart) {
                    String name = line.substring(nameStart, typeStart);
                    metricNameRewrites.put(name, rewriteMetricName(name));
                }
            }
        }

        StringBuilder rewritten = new StringBuilder(payload.length());
        for (int i = 0; i < lines.length; i++) {
            rewritten.append(rewriteLegacyTextLine(lines[i], metricNameRewrites));
            // Newlines go only between elements, which restores exactly the breaks removed by
            // split.
            if (i + 1 < lines.length) {
                rewritten.append('\n');
            }
        }
        return rewritten.toString();
    }

    private static String rewriteLegacyTextLine(String line, Map<String, String> metricNameRewrites) {
        if (line.startsWith(HELP_PREFIX)) {
            return rewriteHelpLine(line, metricNameRewrites);
        }
        if (line.startsWith(TYPE_PREFIX)) {
            return rewriteTypeLine(line, metricNameRewrites);
        }
        // Empty lines and comment lines other than HELP and TYPE are copied unchanged.
        if (line.isEmpty() || line.charAt(0) == '#') {
            return line;
        }
        return rewriteSampleLine(line);
    }

    private static String rewriteHelpLine(String line, Map<String, String> metricNameRewrites) {
        MetricMetadata metadata = parseMetricMetadata(line, HELP_PREFIX);
        if (metadata == null) {
            return line;
        }
        return HELP_PREFIX + metadata.rewrittenName(metricNameRewrites) + " " + metadata.value();
    }

    private static String rewriteTypeLine(String line, Map<String, String> metricNameRewrites) {
        MetricMetadata metadata = parseMetricMetadata(line, TYPE_PREFIX);
        if (metadata == null) {
            return line;
        }
        // Only an info type is changed; every other type string is kept as written.
        String rewrittenType = "info".equals(metadata.value()) ? "gauge" : metadata.value();
        return TYPE_PREFIX + metadata.rewrittenName(metricNameRewrites) + " " + rewrittenType;
    }

    private static MetricMetadata parseMetricMetadata(String line, String prefix) {
        int nameStart = prefix.length();
        int valueStart = line.indexOf(' ', nameStart);
        // With no space after the prefix, or a space straight after it, the line is returned as it
        // was.
        if (valueStart <= nameStart) {
            return null;
        }
        // The value is everything after the first space following the name, so multi-word help
        // text stays whole.
        return new MetricMetadata(line.substring(nameStart, valueStart), line.substring(valueStart + 1));
    }

    private static String rewriteSampleLine(String line) {
        int metricNameEnd = findMetricNameEnd(line);
        // A line with neither a brace nor a space gives -1, and one starting with '{' gives 0;
        // both are left unchanged.
        if (metricNameEnd <= 0) {
            return line;
        }

        String metricName = line.substring(0, metricNameEnd);
        String suffix = line.substring(metricNameEnd);
        return rewriteSampleName(metricName) + suffix;
    }

    private static int findMetricNameEnd(String line) {
        int labelsStart = line.indexOf('{');
        int valueStart = line.indexOf(' ');
        // The name ends at '{' only if it comes before the first space. For foo_total{a="b c"} 1
        // that is index 9, giving foo_total, and for foo 1 it is the space at index 3.
        if (labelsStart != -1 && (valueStart == -1 || labelsStart < valueStart)) {
            return labelsStart;
        }
        return valueStart;
    }

    private static String rewriteMetricName(String metricName) {
        return applyLegacyOverrides(stripLegacySuffixes(metricName));
    }

    private static String rewriteSampleName(String sampleName) {
        return applyLegacyOverrides(stripLegacySuffixes(sampleName));
    }

    private static String stripLegacySuffixes(String metricName) {
        String rewrittenName = metricName;
        // _total is removed before _info, so x_info_total becomes x, but x_total_info only loses
        // _info.
        if (rewrittenName.endsWith("_total")) {
            rewrittenName = rewrittenName.substring(0, rewrittenName.length() - "_total".length());
        }
        if (rewrittenName.endsWith("_info")) {
            rewrittenName = rewrittenName.substring(0, rewrittenName.length() - "_info".length());
        }
        return rewrittenName;
    }

    private static String applyLegacyOverrides(String metricName) {
        String directRewrite = LEGACY_NAME_REWRITES.get(metricName);
        if (directRewrite != null) {
            return directRewrite;
        }
        return metricName;
    }

    private record MetricMetadata(String name, String value) {
        private String rewrittenName(Map<String, String> metricNameRewrites) {
            // Names seen on TYPE lines come from the map, and any other name is rewritten directly
            // with the same rules.
            return metricNameRewrites.getOrDefault(name, rewriteMetricName(name));
        }
    }
}
