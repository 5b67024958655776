package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GET {@code /rest/metrics} on a started server with the shipped home, over HTTP.
 */
class PrometheusServiceTest {

    @TempDir
    Path home;

    @Test
    void answersTheServersAndTheJvmsMetricsEachOnce() throws Exception {
        final HttpResponse<String> response = get(PrometheusLicenceLoader.class, "/rest/metrics");

        assertEquals(200, response.statusCode());
        final List<String> names = names(response.body());
        assertTrue(names.containsAll(List.of("diffusion_sessions_open", "diffusion_topics_count",
            "diffusion_network_inbound_bytes", "jvm_memory_used_bytes", "jvm_threads_current")), names::toString);
        assertEquals(Set.copyOf(names).size(), names.size(), names::toString);
    }

    @Test
    void nameNarrowsTheMetrics() throws Exception {
        final HttpResponse<String> response =
            get(PrometheusLicenceLoader.class, "/rest/metrics?name[]=diffusion_sessions_open,jvm_threads_current");

        assertEquals(200, response.statusCode());
        assertEquals(List.of("diffusion_sessions_open", "jvm_threads_current"), names(response.body()));
    }

    @Test
    void unlicensedAnswersTheLicenceMessage() throws Exception {
        final HttpResponse<String> response = get(TestLicenceLoader.class, "/rest/metrics");

        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("PROMETHEUS"), response.body());
        assertTrue(names(response.body()).isEmpty(), response.body());
    }

    private HttpResponse<String> get(Class<?> licenceLoader, String path) throws Exception {
        try (TestServer server = new TestServer(home).override(LicenceLoaderImpl.class, licenceLoader)) {
            server.start();
            final URI uri = URI.create(
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port(0) + path);
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(),
                HttpResponse.BodyHandlers.ofString());
        }
    }

    /**
     * @return the metric names of the TYPE lines, in order
     */
    private static List<String> names(String exposition) {
        return exposition.lines().filter(line -> line.startsWith("# TYPE ")).map(line -> line.split(" ")[2]).toList();
    }

    /**
     * A test licence loader whose licence licenses the Prometheus endpoint.
     */
    public static final class PrometheusLicenceLoader extends TestLicenceLoader {

        /**
         * Constructor.
         */
        public PrometheusLicenceLoader() {
            super(Set.of(LicenceQuery.ProductFeature.PROMETHEUS));
        }
    }
}
