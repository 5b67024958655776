/*
 * Serves Prometheus metrics over HTTP from the supplied CollectorRegistry, with the licence for
 * the feature checked once when the service is constructed. Each request chooses a content type
 * from its Accept header (unless a system property forces the 0.0.4 text format), may narrow the
 * metric families with a comma-separated "name[]" parameter, and writes either OpenMetrics 1.0.0
 * or the legacy text format. For the legacy format, families pass lazily through
 * createLegacySamples, which renames some families and samples from the static rewriter table,
 * strips "_total" from counter sample names and reports INFO families as GAUGE. An unlicensed
 * request gets a translated error message as its body, still with status 200.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.CharsetUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;
import io.prometheus.client.hotspot.DefaultExports;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Service for providing Prometheus metrics.
 */
@SuppressWarnings("WeakerAccess")
public class PrometheusService implements HTTPServiceHandler {

    /**
     * Rewriter with an empty override map, used for counter families that have no table entry, so
     * it only strips the "_total" suffix from sample names.
     */
    private static final SamplesRewriter COUNTER_REWRITER = new SamplesRewriter(Collections.emptyMap());

    /**
     * Keyed by the family name the registry reports (newName); a hit replaces the family name with
     * legacyName and also applies that entry's sample renames.
     */
    private static final Map<String, MetricsSamplesRewriter> SAMPLES_REWRITERS;

    static {
        // Arguments are newName, legacyName, then pairs of (sample name after "_total" stripping,
        // sample name to write); for example, in the "diffusion_topics" family a sample named
        // "diffusion_topics" is written as "diffusion_topics_total".
        final List<MetricsSamplesRewriter> rewriters = Arrays.asList(
            new MetricsSamplesRewriter("diffusion_license", "diffusion_license",
                "diffusion_license_info", "diffusion_license"),
            new MetricsSamplesRewriter("diffusion_log_events", "diffusion_log_events_count",
                "diffusion_log_events", "diffusion_log_events_count"),
            new MetricsSamplesRewriter("diffusion_release", "diffusion_release",
                "diffusion_release_info", "diffusion_release"),
            new MetricsSamplesRewriter("diffusion_topics", "diffusion_topics_total",
                "diffusion_topics", "diffusion_topics_total"),
            new MetricsSamplesRewriter("diffusion_topics_current", "diffusion_topics_count",
                "diffusion_topics_current", "diffusion_topics_count")
        );

        SAMPLES_REWRITERS = new HashMap<>();
        for (final MetricsSamplesRewriter rewriter : rewriters) {
            SAMPLES_REWRITERS.put(rewriter.newName, rewriter);
        }
    }


    private final CollectorRegistry registry;
    private final boolean licensed;
    /**
     * Read from the JVM system property when the instance is created; when true, no content
     * negotiation happens and every response uses the 0.0.4 text format.
     */
    private final boolean disableOpenMetrics = Boolean.getBoolean("diffusion.metrics.openmetrics.disable");

    private static final I18nLogger LOG = I18nLogger.getLogger(PrometheusService.class);

    /**
     * Constructor.
     *
     * @param licence the licensing module.
     * @param registry the metrics registry.
     */
    public PrometheusService(LicenceQuery licence,
                             CollectorRegistry registry) {
        this.registry = registry;
        // Evaluated only here, so a later change of licence does not affect this instance.
        this.licensed = licence.isLicensed(LicenceQuery.ProductFeature.PROMETHEUS);
    }

    @Override
    public void setServiceDetails(HTTPServiceDetails serviceDetails) {
        // DefaultExports.initialize registers the standard JVM collectors with the library's
        // default registry; they show up in responses only if that is the registry given to the
        // constructor.
        DefaultExports.initialize();
    }

    @Override
    public void handleHTTPRequest(HTTPRequest request) {
        // The whole body is built in this per-thread buffer before anything is written to the
        // request.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        final HTTPResponse response = new HTTPResponse();
        response.setResponseCode(HttpURLConnection.HTTP_OK);
        response.setNoCache();

        try {
            // The writer must be closed (and so flushed) before the body is taken
            try (Writer writer = new OutputStreamWriter(out, CharsetUtils.UTF8)) {
                if (licensed) {
                    // chooseContentType returns the OpenMetrics type only when the Accept header
                    // asks for it, and otherwise the 0.0.4 text type.
                    final String contentType = disableOpenMetrics
                                               ? "text/plain; version=0.0.4; charset=utf-8"
                                               : TextFormat.chooseContentType(request.getHeader("Accept"));
                    response.setMimeType(contentType);
                    final Enumeration<Collector.MetricFamilySamples> samples = getSamples(request);

                    // Exact string match, so any other content type, including the forced one,
                    // goes through the legacy conversion.
                    if (contentType.equals("application/openmetrics-text; version=1.0.0; charset=utf-8")) {
                        TextFormat.writeOpenMetrics100(writer, samples);
                    }
                    else {
                        LegacyTextFormat.write004(writer, createLegacySamples(samples));
                    }
                }
                else {
                    // Sent with status 200, and logged as an error on every such request.
                    final I18nLogger.Translation translation = I18nUtils.formatMessage(
                        "LICENCE_NOT_LICENSED_FOR_FEATURE", LicenceQuery.ProductFeature.PROMETHEUS);
                    writer.write(translation.getText());
                    LOG.error(translation);
                }
            }
            // Runs only after the try-with-resources has closed the writer, so buffered characters
            // are already in out.
            response.setBody(out.toByteArray());
            request.writeResponse(response.generateResponseBuffer());
        }
        catch (IOException | APIException ioe) {
            // On failure no response is written to the request; the error is only logged.
            LOG.warn("PROMETHEUS_SERVICE_CALL_ERROR", ioe);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private Enumeration<LegacyMetricFamilySamples> createLegacySamples(
        final Enumeration<Collector.MetricFamilySamples> samples) {
        // Conversion is lazy: each family is rewritten only as the writer pulls it, so nothing is
        // collected into a list first.
        return new Enumeration<LegacyMetricFamilySamples>() {

            @Override
            public boolean hasMoreElements() {
                return samples.hasMoreElements();
            }

            @Override
            public LegacyMetricFamilySamples nextElement() {
                final Collector.MetricFamilySamples nextSamples = samples.nextElement();

                // Table entries take priority and also rename the family; other families keep
                // their own name.
                final MetricsSamplesRewriter rewriter = SAMPLES_REWRITERS.get(nextSamples.name);
                if (rewriter != null) {
                    return rewriter.rewrite(nextSamples);
                }

                final List<Collector.MetricFamilySamples.Sample> rewrittenSamples;
                // Only counter families get their sample names changed, e.g. "requests_total"
                // becomes "requests"; other types reuse the original sample list.
                if (nextSamples.type == Collector.Type.COUNTER) {
                    rewrittenSamples =
                        COUNTER_REWRITER.rewrite(nextSamples.type, nextSamples.samples);
                }
                else {
                    rewrittenSamples =
                        nextSamples.samples;
                }

                // INFO is reported as GAUGE for the legacy format, the same mapping
                // MetricsSamplesRewriter.rewrite uses.
                return new LegacyMetricFamilySamples(
                    nextSamples.name,
                    nextSamples.type == Collector.Type.INFO
                        ? Collector.Type.GAUGE
                        : nextSamples.type,
                    nextSamples.help,
                    rewrittenSamples);
            }
        };
    }

    private Enumeration<Collector.MetricFamilySamples> getSamples(HTTPRequest request) {
        // For example "a,b" gives the set {"a","b"}; StringTokenizer drops empty tokens, so "a,,b"
        // gives the same set.
        final String nameParameters = request.getParameter("name[]");
        if (nameParameters == null) {
            return registry.metricFamilySamples();
        }
        else {
            final StringTokenizer tokenizer = new StringTokenizer(nameParameters, ",");
            final Set<String> result = new HashSet<>();
            while (tokenizer.hasMoreTokens()) {
                result.add(tokenizer.nextToken());
            }
            return registry.filteredMetricFamilySamples(result);
        }
    }

    /**
     * One table entry: renames a whole family and applies its own sample-name overrides on top of
     * the "_total" stripping.
     */
    @SuppressWarnings("BooleanParameter")
    private static final class MetricsSamplesRewriter {
        private final String newName;
        private final String legacyName;
        private final SamplesRewriter samplesRewriter;

        private MetricsSamplesRewriter(String newName,
            String legacyName,
            String... sampleNameRewrites) {
            this.newName = newName;
            this.legacyName = legacyName;

            // An odd count would leave a name without a replacement; thrown from the static
            // initializer, this would stop the class from loading.
            if (sampleNameRewrites.length % 2 != 0) {
                throw new IllegalArgumentException("sampleNameRewrites must be even");
            }

            final Map<String, String> sampleNameOverrides = new HashMap<>();
            for (int i = 0; i < sampleNameRewrites.length; i += 2) {
                sampleNameOverrides.put(sampleNameRewrites[i], sampleNameRewrites[i + 1]);
            }
            this.samplesRewriter = new SamplesRewriter(sampleNameOverrides);
        }

        public LegacyMetricFamilySamples rewrite(Collector.MetricFamilySamples samples) {
            return new LegacyMetricFamilySamples(
                    legacyName,
                    samples.type == Collector.Type.INFO
                            ? Collector.Type.GAUGE
                            : samples.type,
                    samples.help,
                    samplesRewriter.rewrite(samples.type, samples.samples));
        }
    }

    /**
     * Rebuilds a sample list with new names while keeping labels and values; the map goes from
     * stripped sample name to the name to write.
     */
    private static final class SamplesRewriter {
        private final Map<String, String> sampleNameRewrites;

        private SamplesRewriter(Map<String, String> sampleNameOverrides) {
            this.sampleNameRewrites = sampleNameOverrides;
        }

        private List<Collector.MetricFamilySamples.Sample> rewrite(Collector.Type type,
            List<Collector.MetricFamilySamples.Sample> samples) {
            final List<Collector.MetricFamilySamples.Sample> newSamples  = new ArrayList<>(samples.size());
            for (final Collector.MetricFamilySamples.Sample sample : samples) {
                newSamples.add(new Collector.MetricFamilySamples.Sample(
                    rewriteSampleName(type, sample.name),
                    sample.labelNames,
                    sample.labelValues,
                    sample.value
                ));
            }
            return newSamples;
        }

        private String rewriteSampleName(Collector.Type type, String name) {
            String demungedName = name;
            // Stripping applies only to counters; e.g. a counter sample "diffusion_topics_total"
            // becomes "diffusion_topics", which the topics entry's override then turns back into
            // "diffusion_topics_total".
            if (type == Collector.Type.COUNTER && name.endsWith("_total")) {
                demungedName = name.substring(0, name.length() - "_total".length());
            }

            // The lookup uses the stripped name, so the override keys in the table are written
            // without "_total".
            final String nameOverride = sampleNameRewrites.get(demungedName);
            if (nameOverride != null) {
                return nameOverride;
            }

            return demungedName;
        }
    }
}
