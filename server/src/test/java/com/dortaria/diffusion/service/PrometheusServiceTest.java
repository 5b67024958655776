/*
 * Starts real servers in a temporary home, with the licence loader swapped through
 * TestServer.override, and reads the Prometheus text exposition by HTTP GET on the server's port.
 * One get helper starts a server for a single request and closes it; the other asks a server that
 * a test keeps running, so one server can be checked through client requests, the platform MBean
 * server and the exposition in turn. The names helper reads the metric names of the TYPE lines and
 * value reads one sample line, which the assertions compare. PrometheusLicenceLoader grants the
 * PROMETHEUS feature, and the plain TestLicenceLoader shows the unlicensed answer.
 */
package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.utils.tuple.Pair;

import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GET {@code /rest/metrics} on a started server with the shipped home, over HTTP.
 */
class PrometheusServiceTest {

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so no server sees
     * files left by another test.
     */
    @TempDir
    Path home;

    @Test
    void answersTheServersAndTheJvmsMetricsEachOnce() throws Exception {
        // The server is started and closed inside get, so the exposition is that of a freshly
        // started server with no sessions of the test's own.
        final HttpResponse<String> response = get(PrometheusLicenceLoader.class, "/rest/metrics");

        assertEquals(200, response.statusCode());
        final List<String> names = names(response.body());
        assertTrue(names.containsAll(List.of("diffusion_sessions_open", "diffusion_topics_count",
            "diffusion_network_inbound_bytes", "jvm_memory_used_bytes", "jvm_threads_current")), names::toString);
        // Each metric family has one TYPE line, so a name exported twice would make the set
        // smaller than the list.
        assertEquals(Set.copyOf(names).size(), names.size(), names::toString);
    }

    @Test
    void nameNarrowsTheMetrics() throws Exception {
        // The name[] parameter takes a comma-separated list; the answer must hold exactly these
        // two families, in this order, and nothing else.
        final HttpResponse<String> response =
            get(PrometheusLicenceLoader.class, "/rest/metrics?name[]=diffusion_sessions_open,jvm_threads_current");

        assertEquals(200, response.statusCode());
        assertEquals(List.of("diffusion_sessions_open", "jvm_threads_current"), names(response.body()));
    }

    @Test
    void unlicensedAnswersTheLicenceMessage() throws Exception {
        // The plain test licence loader, without the PROMETHEUS feature that
        // PrometheusLicenceLoader adds.
        final HttpResponse<String> response = get(TestLicenceLoader.class, "/rest/metrics");

        // Unlicensed access still answers 200: the body names the missing feature and carries no
        // TYPE lines, so no metric is exposed.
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
        // Closed by try-with-resources, so the server stops even when an assertion fails.
        try (TestServer server =
            new TestServer(home).override(LicenceLoaderImpl.class, PrometheusLicenceLoader.class)) {
            server.start();
            try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
                // First reading, through the client's request for server metrics; network picks
                // the inbound and outbound counts of the entity named network.
                final long[] requested = network(admin.request(CommonServices.GET_SERVER_METRICS, null));
                final MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
                // Second reading, from the NetworkMetrics MBean registered under the server key
                // "Diffusion", taken after the request.
                final ObjectName bean =
                    new ObjectName("com.dortaria.diffusion:server=\"Diffusion\",type=NetworkMetrics");
                final long[] read =
                    {(Long) beans.getAttribute(bean, "InboundBytes"), (Long) beans.getAttribute(bean, "OutboundBytes")};
                // Third reading, from the exposition, taken after the MBean so it can only be
                // equal or larger.
                final String body = get(server, "/rest/metrics").body();
                final long[] exposed =
                    {value(body, "diffusion_network_inbound_bytes"), value(body, "diffusion_network_outbound_bytes")};
                // Fourth reading, after another request and its response crossed the connection,
                // so it must be strictly larger.
                final long[] more = network(admin.request(CommonServices.GET_SERVER_METRICS, null));

                // Index 0 is inbound and 1 outbound in every array; for example 300, 300, 420, 610
                // passes, while a zero first reading or equal third and fourth readings fail.
                for (int i = 0; i < 2; i++) {
                    assertTrue(0 < requested[i] && requested[i] <= read[i] && read[i] <= exposed[i]
                        && exposed[i] < more[i], requested[i] + " " + read[i] + " " + exposed[i] + " " + more[i]);
                }
            }
        }
    }

    /**
     * The multiplexer passes the subscriptions and written updates it counts to the topic metrics
     * once it has no more work, which it reaches as soon as the values are sent.
     */
    @Test
    void topicMetricCollectorCountsTheSubscribersAndSubscriptionsOfItsTopics() throws Exception {
        try (TestServer server =
            new TestServer(home).override(LicenceLoaderImpl.class, PrometheusLicenceLoader.class)) {
            server.start();
            try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
                 TestClient subscriber = TestClient.connect(server.port(0))) {
                // Collector mc, with selector ?mc//, groups by neither type nor view but by the
                // first path part, exports to Prometheus and allows up to 10 groups.
                admin.request(CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
                    new Collector("mc", "?mc//", false, false, 1, true, 10));
                for (String path : List.of("mc/a", "mc/b")) {
                    // Each topic is a STRING topic whose value is its own path.
                    admin.request(CommonServices.ADD_AND_SET_TOPIC, new AddAndSetTopicRequest(path,
                        new TopicSpecificationImpl(TopicType.STRING),
                        IBytes.toIBytes(new DataTypesImpl().string().toBytes(path)), Unconstrained.get()));
                }
                // A second session, connected without credentials, subscribes to both topics and
                // is the one subscriber the metrics must count.
                subscriber.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?mc//", ""));
                // Messages other than topic values are skipped; the loop ends after two topic
                // messages, one per topic, and a null from nextMessage fails the test instead of
                // waiting for ever.
                for (int values = 0; values < 2;) {
                    final Message message = subscriber.nextMessage(10);
                    assertNotNull(message);
                    values += message instanceof ClientTopicMessage ? 1 : 0;
                }

                // Each expected value below is looked up by its full sample name, labels included.
                final String body = get(server, "/rest/metrics").body();
                // One subscribing session and two subscriptions, one per topic, both server-wide
                // and in the collector's only group, whose prefix is mc because one path part is
                // kept.
                assertEquals(List.of(1L, 2L, 1L, 2L), Stream.of("diffusion_topics_subscribers",
                    "diffusion_topics_subscriptions", "diffusion_topics_subscribers{collector=\"mc\",prefix=\"mc\"}",
                    "diffusion_topics_subscriptions{collector=\"mc\",prefix=\"mc\"}").map(name -> value(body, name))
                    .toList());
                // Two values of 5 bytes each, too small to be sent compressed.
                assertEquals(List.of(2L, 10L, 10L, 2L), Stream.of("diffusion_topics_subscriber_updates",
                    "diffusion_topics_subscriber_update_bytes", "diffusion_topics_subscriber_update_compressed_bytes",
                    "diffusion_topics_subscriber_updates{collector=\"mc\",prefix=\"mc\"}")
                    .map(name -> value(body, name)).toList());
            }
        }
    }

    /**
     * A collector that groups by more than one key and has no room for a further group puts a
     * further topic into its overflow group, whose every key has the value "...".
     */
    @Test
    void aTopicBeyondTheGroupsOfACollectorGroupingByTwoKeysIsAddedToItsOverflowGroup() throws Exception {
        try (TestServer server =
            new TestServer(home).override(LicenceLoaderImpl.class, PrometheusLicenceLoader.class)) {
            server.start();
            try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
                // Collector mo groups by topic type and the first two path parts and allows one
                // group, so mo/a forms the group with prefix mo/a and type STRING, and mo/b,
                // needing a second group, goes to the overflow group.
                admin.request(CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
                    new Collector("mo", "?mo//", true, false, 2, true, 1));
                for (String path : List.of("mo/a", "mo/b")) {
                    // Both adds report CREATED, so a full collector does not stop a topic from
                    // being created.
                    assertEquals(AddTopicResult.CREATED, admin.request(CommonServices.ADD_AND_SET_TOPIC,
                        new AddAndSetTopicRequest(path, new TopicSpecificationImpl(TopicType.STRING),
                            IBytes.toIBytes(new DataTypesImpl().string().toBytes(path)), Unconstrained.get())));
                }

                final String body = get(server, "/rest/metrics").body();
                // Labels are appended to the metric name in the order the exposition writes them,
                // collector, prefix, type; each group counts one topic.
                assertEquals(List.of(1L, 1L), Stream.of("{collector=\"mo\",prefix=\"mo/a\",type=\"STRING\"}",
                    "{collector=\"mo\",prefix=\"...\",type=\"...\"}").map(labels -> value(body, "diffusion_topics_count" + labels))
                    .toList());
            }
        }
    }

    /**
     * An alert on a sample whose value is not a number writes the value as a JSON string, and a
     * quote in its name is escaped.
     */
    @Test
    void anAlertNamedWithAQuoteOnASampleThatIsNotANumberCreatesItsTopic() throws Exception {
        // The gauge goes into the client library's default registry, where the alert's query must
        // find it; the finally block unregisters it so other tests never see it.
        final Gauge gauge = Gauge.builder().name("test_not_a_number").help("Not a number.").register();
        // NaN has no JSON number form, so the alert must write it as a string.
        gauge.set(Double.NaN);
        try (TestServer server =
            new TestServer(home).override(LicenceLoaderImpl.class, PrometheusLicenceLoader.class)) {
            server.start();
            try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
                // Subscribing before the alert exists lets the topic the alert creates reach this
                // session.
                admin.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("alerts/nan", ""));
                // The alert name is nan wrapped in double quotes, and its query selects the gauge
                // into the topic alerts/nan.
                admin.request(CommonServices.SET_METRIC_ALERT,
                    new SetMetricAlertRequest("\"nan\"", "select test_not_a_number into_topic alerts/nan"));
                Message message;
                // Other messages are skipped until the first topic message; a null from
                // nextMessage(15) fails the test.
                do {
                    message = admin.nextMessage(15);
                    assertNotNull(message);
                } while (!(message instanceof ClientTopicMessage));

                final String json = new DataTypesImpl().json().readValue(((ClientTopicMessage) message).getBody())
                    .toJsonString();
                // The quotes of the name must come back escaped inside the JSON string, and the
                // NaN sample as the string "NaN".
                assertTrue(json.contains("\"alert_name\":\"\\\"nan\\\"\"")
                    && json.contains("\"value\":\"NaN\""), json);
            }
        }
        finally {
            PrometheusRegistry.defaultRegistry.unregister(gauge);
        }
    }

    /**
     * Starts a server from the shared home with the given licence loader, makes one request and
     * closes the server before returning the response.
     */
    private HttpResponse<String> get(Class<?> licenceLoader, String path) throws Exception {
        try (TestServer server = new TestServer(home).override(LicenceLoaderImpl.class, licenceLoader)) {
            server.start();
            return get(server, path);
        }
    }

    private static HttpResponse<String> get(TestServer server, String path) throws Exception {
        // The loopback address as a numeric literal, so no host name lookup is needed, on the same
        // port the clients use.
        final URI uri = URI.create(
            "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port(0) + path);
        // A new client for each call; the body is read whole as a string.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * @return the inbound and outbound bytes of the "network" entity
     */
    private static long[] network(ServerMetrics metrics) {
        // Each entity pairs its name with its metric names, and getValues holds one array per
        // entity at the same index.
        final List<Pair<String, List<String>>> entities = metrics.getEntities();
        // If no entity is named network, indexOf gives -1 and the get below throws, failing the
        // test.
        final int i = entities.stream().map(Pair::getFirst).toList().indexOf("network");
        // Fixes the order, so index 0 is inbound and 1 outbound in the array returned.
        assertEquals(List.of("inbound_bytes", "outbound_bytes"), entities.get(i).getSecond());
        return metrics.getValues().get(i);
    }

    /**
     * @return the value of a metric of the exposition, its labels named as exposed
     */
    private static long value(String exposition, String name) {
        // Only a line starting with the exact name followed by a space matches, so an unlabelled
        // name skips its labelled lines and longer names; the rest is parsed as a double and
        // truncated, so "diffusion_sessions_open 1.0" gives 1, and no match throws.
        return exposition.lines().filter(line -> line.startsWith(name + " ")).mapToLong(
            line -> (long) Double.parseDouble(line.substring(name.length() + 1))).findFirst().orElseThrow();
    }

    /**
     * @return the metric names of the TYPE lines, in order
     */
    private static List<String> names(String exposition) {
        // A line such as "# TYPE jvm_threads_current gauge" splits on spaces into four parts, the
        // third being the name.
        return exposition.lines().filter(line -> line.startsWith("# TYPE ")).map(line -> line.split(" ")[2]).toList();
    }

    /**
     * A topic metric collector as an administrator puts it.
     */
    private record Collector(String getName, String getTopicSelector, boolean groupsByTopicType,
        boolean groupsByTopicView, int groupByPathPrefixParts, boolean exportsToPrometheus, int maximumGroups)
        implements Metrics.TopicMetricCollector {
    }

    /**
     * A test licence loader whose licence licenses the Prometheus endpoint.
     */
    public static final class PrometheusLicenceLoader extends TestLicenceLoader {

        /**
         * Constructor.
         */
        public PrometheusLicenceLoader() {
            // The licence grants only the PROMETHEUS feature.
            super(Set.of(LicenceQuery.ProductFeature.PROMETHEUS));
        }
    }
}
