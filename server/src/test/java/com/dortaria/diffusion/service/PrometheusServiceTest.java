package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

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

    /**
     * The request, the MBean and the exposition read one count in turn, so each reads at least the
     * one before; the second request comes after more was sent and received.
     */
    @Test
    void networkBytesOfSessionsReachTheRequestTheMBeanAndTheMetrics() throws Exception {
        try (TestServer server =
            new TestServer(home).override(LicenceLoaderImpl.class, PrometheusLicenceLoader.class)) {
            server.start();
            try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
                final long[] requested = network(admin.request(CommonServices.GET_SERVER_METRICS, null));
                final MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
                final ObjectName bean =
                    new ObjectName("com.dortaria.diffusion:server=\"Diffusion\",type=NetworkMetrics");
                final long[] read =
                    {(Long) beans.getAttribute(bean, "InboundBytes"), (Long) beans.getAttribute(bean, "OutboundBytes")};
                final String body = get(server, "/rest/metrics").body();
                final long[] exposed =
                    {value(body, "diffusion_network_inbound_bytes"), value(body, "diffusion_network_outbound_bytes")};
                final long[] more = network(admin.request(CommonServices.GET_SERVER_METRICS, null));

                for (int i = 0; i < 2; i++) {
                    assertTrue(0 < requested[i] && requested[i] <= read[i] && read[i] <= exposed[i]
                        && exposed[i] < more[i], requested[i] + " " + read[i] + " " + exposed[i] + " " + more[i]);
                }
            }
        }
    }

    private HttpResponse<String> get(Class<?> licenceLoader, String path) throws Exception {
        try (TestServer server = new TestServer(home).override(LicenceLoaderImpl.class, licenceLoader)) {
            server.start();
            return get(server, path);
        }
    }

    private static HttpResponse<String> get(TestServer server, String path) throws Exception {
        final URI uri = URI.create(
            "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port(0) + path);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * @return the inbound and outbound bytes of the "network" entity
     */
    private static long[] network(ServerMetrics metrics) {
        final List<Pair<String, List<String>>> entities = metrics.getEntities();
        final int i = entities.stream().map(Pair::getFirst).toList().indexOf("network");
        assertEquals(List.of("inbound_bytes", "outbound_bytes"), entities.get(i).getSecond());
        return metrics.getValues().get(i);
    }

    /**
     * @return the value of an unlabelled metric of the exposition
     */
    private static long value(String exposition, String name) {
        return exposition.lines().filter(line -> line.startsWith(name + " ")).mapToLong(
            line -> (long) Double.parseDouble(line.substring(name.length() + 1))).findFirst().orElseThrow();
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
