/*
 * Serves registry metrics over HTTP in Prometheus text form. Each handled request gets status 200
 * and a no-cache body: either the scraped metrics or, without the Prometheus licence feature, a
 * plain-text licence message that is also logged. The output format follows the Accept header
 * unless the system property disables OpenMetrics, in which case the writer chosen without a
 * header is used. Output that is not OpenMetrics goes through LegacyTextFormat. An optional name[]
 * parameter narrows the scrape to the listed metric names.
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
import com.dortaria.diffusion.utils.ConfigurationUtils;

import io.prometheus.metrics.expositionformats.ExpositionFormatWriter;
import io.prometheus.metrics.expositionformats.ExpositionFormats;
import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides HTTP interface for exposing metrics in Prometheus format
 */
public class PrometheusService implements HTTPServiceHandler {

    /**
     * Property to enable/disable openmetrics. Controls content negotiation.
     * Possible values are:
     * <ul>
     * <li>true disables openmetrics</li>
     * <li>false enables openmetrics</li>
     * </ul>
     */
    public final static String DISABLE_OPEN_METRICS = "diffusion.metrics.openmetrics.disable";

    private static final I18nLogger LOG = I18nLogger.getLogger(PrometheusService.class);

    private final PrometheusRegistry registry;
    /**
     * Checked once at construction, so a later licence change does not affect this handler.
     */
    private final boolean licensed;
    /**
     * Read once when the handler is created, so setting the system property afterwards has no
     * effect.
     */
    private final boolean disableOpenMetrics = ConfigurationUtils.getBooleanSystemProperty(DISABLE_OPEN_METRICS);


    public PrometheusService(final LicenceQuery licence, final PrometheusRegistry registry) {
        this.registry = registry;
        this.licensed = licence.isLicensed(LicenceQuery.ProductFeature.PROMETHEUS);
    }

    @Override
    public void setServiceDetails(HTTPServiceDetails serviceDetails) {
        // Nothing to take from the details. The JVM metrics reach the registry through
        // JavaMetricExports, which PrometheusIntegration registers for the server's life.
    }

    @Override
    public void handleHTTPRequest(final HTTPRequest request) {

        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

        final HTTPResponse response = new HTTPResponse();
        response.setResponseCode(200); // OK
        response.setNoCache();

        try {

            if (licensed) {
                final var acceptHeader = request.getHeader("Accept");

                // Passing null instead of the client's Accept header stops content negotiation
                // from choosing OpenMetrics when the disable property is true.
                final ExpositionFormatWriter writer = disableOpenMetrics
                        ? ExpositionFormats.init().findWriter(null)
                        : ExpositionFormats.init().findWriter(acceptHeader);

                // set content type
                response.setMimeType(writer.getContentType());

                var samples = getSamples(request);
                // Compares only the media type before the first ';'
                // ("application/openmetrics-text"), so any version or charset parameters in the
                // writer's content type do not affect the choice.
                var isOpenMetrics = writer.getContentType()
                    .startsWith("application/openmetrics-text; version=1.0.0; charset=utf-8".split(";")[0].trim());
                if (isOpenMetrics) {
                    writer.write(out, samples);
                }
                else {
                    // Every other content type is written through LegacyTextFormat.write004
                    // together with the negotiated writer.
                    LegacyTextFormat.write004(out, writer, samples);
                }
            }
            else {
                // The status stays 200 here. The body carries the localised licence message, and
                // the same message is logged as an error on every such request.
                response.setMimeType("text/plain; charset=utf-8");
                var t = I18nUtils.formatMessage("LICENCE_NOT_LICENSED_FOR_FEATURE",
                    LicenceQuery.ProductFeature.PROMETHEUS);

                out.write(t.getText().getBytes(CharsetUtils.UTF8));
                LOG.error(t);
            }

            response.setBody(out.toByteArray());
            request.writeResponse(response.generateResponseBuffer());
        }
        catch (IOException | APIException e) {
            LOG.warn("PROMETHEUS_SERVICE_CALL_ERROR", e);

        }
    }

    private MetricSnapshots getSamples(HTTPRequest request) {
        String nameParameters = request.getParameter("name[]");
        if (nameParameters == null) {
            return registry.scrape();
        }
        // Names are comma separated and empty tokens are skipped: "a,,b" yields {a, b}. An empty
        // parameter yields an empty set, so the scrape selects no metric.
        StringTokenizer tokenizer = new StringTokenizer(nameParameters, ",");
        Set<String> names = new HashSet<>();
        while (tokenizer.hasMoreTokens()) {
            names.add(tokenizer.nextToken());
        }
        return registry.scrape(names::contains);
    }
}
