package com.dortaria.diffusion.replication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.types.ErrorReportList;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.partition.Partition;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers on this machine, each with its own home, form a cluster behind the licence check
 * and replicate topics, sessions and security changes.
 */
class ClusterReplicationTest {

    private static final String REPLICATION = "<replication>\n"
        + "    <session-replication enabled=\"true\"/>\n"
        + "    <topic-replication enabled=\"true\"/>\n"
        + "</replication>\n";

    @TempDir
    Path folder;

    @Test
    void twoServersFormAClusterThatReplicatesTopicsAndSessions() throws Exception {
        final int[] hazelcastPorts = { TestServer.freePort(), TestServer.freePort() };
        try (TestServer one = server(0, hazelcastPorts); TestServer two = server(1, hazelcastPorts)) {
            one.start();
            two.start();
            assertEquals(2, clusterSize("Server-0"));
            assertEquals(2, clusterSize("Server-1"));
            awaitClusterSafe();

            // A topic in a partition of each server, published on the first, has its value on the
            // second: each server owns partitions, and the peer connection carries the publish
            // to the second and the replicated topics both ways.
            final Map<String, String> published = new TreeMap<>();
            final Mqtt5BlockingClient publisher = MqttClient.builder().useMqttVersion5().identifier("publisher")
                .serverHost(InetAddress.getLoopbackAddress()).serverPort(one.port(0)).buildBlocking();
            publisher.connectWith().simpleAuth().username("admin").password("password".getBytes(UTF_8)).applySimpleAuth().send();
            try {
                for (String owner : Set.of("Server-0", "Server-1")) {
                    final String path = pathOwnedBy(owner);
                    publisher.publishWith().topic(path).payload(owner.getBytes(UTF_8)).send();
                    published.put(path, owner);
                }
            }
            finally {
                publisher.disconnect();
            }
            assertHeld(published, two);

            // An admin session of the first subscribes a session of the second, by its id and by a
            // filter: the second server does it for the first.
            final String[] paths = published.keySet().toArray(new String[0]);
            try (TestClient admin = TestClient.connect(one.port(0), "admin", "password");
                 TestClient target = TestClient.connect(two.port(0))) {
                final InternalSessionId id = target.response().getSessionId();
                admin.request(CommonServices.SUBSCRIBE_CONTROL, new SubscriptionRequest(id, paths[0], ""));
                assertEquals(paths[0], nextSubscription(target));
                assertEquals(1, admin.request(CommonServices.FILTER_SUBSCRIBE,
                    new SubscriptionByFilterRequest("$SessionId is '" + id + "'", paths[1], "")).getCount());
                assertEquals(paths[1], nextSubscription(target));

                // A missing topic handler registered on the first hears of a subscription on the
                // second to a path beneath it with no topic.
                admin.request(CommonServices.TOPIC_CONTROL_REGISTRATION, new ControlRegistrationRequest<>(
                    new TopicControlRegistrationParameters(CommonServices.MISSING_TOPIC.getID(), ControlGroup.DEFAULT,
                        "missing", List.of()), new ConversationId(1)));
                target.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("missing/x", ""));
                assertEquals(">missing/x",
                    TestClient.read(CommonServices.MISSING_TOPIC, (ServiceMessage) admin.nextMessage(10)).getSelector());

                // The cluster's session locks are listed by their names.
                admin.request(CommonServices.ACQUIRE_SESSION_LOCK,
                    new SessionLockRequest("cluster/lock", 1, Session.SessionLockScope.UNLOCK_ON_SESSION_LOSS));
                assertEquals(Set.of("cluster/lock"), admin.request(CommonServices.GET_SESSION_LOCKS, null).getLocks().keySet());
            }

            // Replicated topics removed by a selector from a session of the second are gone from both.
            try (TestClient admin = TestClient.connect(two.port(0), "admin", "password");
                 TestClient first = TestClient.connect(one.port(0))) {
                assertEquals(2, admin.request(CommonServices.TOPIC_REMOVAL, new RemoveTopicsRequest("?cluster//")));
                assertEquals(Map.of(), fetch(admin, 0));
                assertEquals(Map.of(), fetch(first, 0));
            }

            // A session of the first, its connection dropped, fails over to the second with its
            // state: the second has no queued messages of it, so it reports their loss.
            final TestClient dropped = TestClient.connect(one.port(0), "admin", "password", 60000);
            dropped.close();
            try (TestClient reconnected = TestClient.reconnect(two.port(0), dropped)) {
                assertEquals(ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS, reconnected.response().getCode());
                assertEquals(dropped.response().getSessionId(), reconnected.response().getSessionId());
                assertEquals("admin",
                    reconnected.request(CommonServices.GET_OWN_SESSION_PROPERTIES, null).getProperties().get("$Principal"));
            }

            // Security updates sent to either member, whether or not it owns partition 0, take
            // effect on both: through each, a principal is added with a role that may update
            // topics. Each principal sets, on each server, a topic added with its value, each value
            // near enough to the one before to be logged as a delta: both servers keep the last.
            final TestServer[] servers = { one, two };
            for (int i = 0; i < servers.length; ++i) {
                try (TestClient admin = TestClient.connect(servers[i].port(0), "admin", "password")) {
                    assertEquals(ErrorReportList.SUCCESS, admin.request(CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
                        new SecurityCommandScript("add principal \"user" + i + "\" \"secret\" [\"SETTER" + i + "\"]")));
                    assertEquals(ErrorReportList.SUCCESS, admin.request(CommonServices.UPDATE_SECURITY,
                        new SecurityCommandScript("set \"SETTER" + i + "\" default path permissions [UPDATE_TOPIC]")));
                    if (i == 0) {
                        admin.request(CommonServices.ADD_AND_SET_TOPIC, new AddAndSetTopicRequest("cluster/set",
                            new TopicSpecificationImpl(TopicType.BINARY), value("value 0"), Unconstrained.get()));
                    }
                }
            }
            String last = null;
            for (int i = 0; i < servers.length * servers.length; ++i) {
                try (TestClient setter = TestClient.connect(servers[i % 2].port(0), "user" + i / 2, "secret")) {
                    last = "value " + (i + 1);
                    setter.request(CommonServices.SET_TOPIC,
                        new SetTopicRequest("cluster/set", TopicType.BINARY, value(last), Unconstrained.get()));
                }
            }
            assertHeld(Map.of("cluster/set", last), servers);
        }
    }

    @Test
    void membersWhosePeerConnectionDropsKeepTheValuesOfTheirReplicas() throws Exception {
        final int[] hazelcastPorts = { TestServer.freePort(), TestServer.freePort() };
        try (Relay relay = new Relay();
             TestServer one = server(0, hazelcastPorts); TestServer two = server(1, hazelcastPorts)) {
            // Each reaches the other through the relay. Once the relay drops their peer
            // connection, one of them opens another, over which each sends the other the topics
            // of its partitions with their values: topics the other holds already, as replicas.
            for (TestServer server : List.of(one, two)) {
                Files.writeString(server.etc("Replication.xml"), REPLICATION.replace("</replication>",
                    "<external-port>" + relay.to(server.port(0)) + "</external-port></replication>"));
            }
            one.start();
            two.start();
            awaitClusterSafe();
            final Map<String, String> added = new TreeMap<>();
            try (TestClient admin = TestClient.connect(one.port(0), "admin", "password")) {
                for (String owner : List.of("Server-0", "Server-1")) {
                    added.put(pathOwnedBy(owner), owner);
                    admin.request(CommonServices.ADD_AND_SET_TOPIC, new AddAndSetTopicRequest(pathOwnedBy(owner),
                        new TopicSpecificationImpl(TopicType.BINARY), value(owner), Unconstrained.get()));
                }
            }
            assertHeld(added, one, two);
            relay.drop();
            // The peer connection reopens at once; the topics sent again arrive soon after.
            Thread.sleep(2000);
            assertHeld(added, one, two);
        }
    }

    private static IBytes value(String text) {
        return IBytes.toIBytes(text.getBytes(UTF_8));
    }

    private TestServer server(int index, int[] hazelcastPorts) throws Exception {
        final TestServer server = new TestServer(folder.resolve("home" + index))
            .override(LicenceLoaderImpl.class, ReplicationLicenceLoader.class);
        final Path serverXml = server.etc("Server.xml");
        Files.writeString(serverXml, Files.readString(serverXml)
            .replaceFirst("<server-name>.*</server-name>", "<server-name>Server-" + index + "</server-name>"));
        Files.writeString(server.etc("Replication.xml"), REPLICATION);
        final Path hazelcastXml = server.etc("hazelcast.xml");
        Files.writeString(hazelcastXml, Files.readString(hazelcastXml)
            .replace(">5701</port>", ">" + hazelcastPorts[index] + "</port>")
            .replace("127.0.0.1:5701", "127.0.0.1:" + hazelcastPorts[0])
            .replace("127.0.0.1:5702", "127.0.0.1:" + hazelcastPorts[1]));
        return server;
    }

    private static int clusterSize(String server) throws Exception {
        return (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(
            new ObjectName("com.dortaria.diffusion:server=" + ObjectName.quote(server) + ",type=ClusterInfo"),
            "ClusterSize");
    }

    /**
     * Waits for Hazelcast to have moved the partitions that the second server takes.
     */
    private static void awaitClusterSafe() throws InterruptedException {
        for (int attempt = 0; attempt < 150; ++attempt) {
            if (Hazelcast.getHazelcastInstanceByName("Server-0").getPartitionService().isClusterSafe()) {
                return;
            }
            Thread.sleep(200);
        }
    }

    /**
     * @return a topic path in a partition that Hazelcast gives to the server
     */
    private static String pathOwnedBy(String server) {
        for (int i = 0;; ++i) {
            final String path = "cluster/" + i;
            final Partition partition = Hazelcast.getHazelcastInstanceByName(server).getPartitionService().getPartition(path);
            if (partition.getOwner().localMember()) {
                return path;
            }
        }
    }

    /**
     * @return the paths and values of the topics under {@code cluster}, once there are {@code count}
     */
    private static Map<String, String> fetch(TestClient client, int count) throws Exception {
        final FetchQuery query = new FetchQuery("?cluster//", FetchRange.UNBOUNDED, EnumSet.allOf(TopicType.class),
            true, false, false, false, 10, 100000, Integer.MAX_VALUE, Integer.MAX_VALUE);
        final Map<String, String> found = new TreeMap<>();
        for (int attempt = 0; attempt < 50 && (attempt == 0 || found.size() != count); ++attempt) {
            Thread.sleep(200);
            found.clear();
            for (FetchTopicResult result : client.request(CommonServices.FETCH_QUERY, query).getResults()) {
                found.put(result.getPath(), result.getValue() == null ? null : new String(result.getValue().toByteArray(), UTF_8));
            }
        }
        return found;
    }

    /**
     * Asserts that each server holds the topics under {@code cluster} with the values given.
     */
    private static void assertHeld(Map<String, String> expected, TestServer... servers) throws Exception {
        for (TestServer server : servers) {
            try (TestClient client = TestClient.connect(server.port(0))) {
                assertEquals(expected, fetch(client, expected.size()));
            }
        }
    }

    /**
     * @return the path of the next topic that the client is subscribed to, or null if none comes
     */
    private static String nextSubscription(TestClient client) throws Exception {
        for (Message message; (message = client.nextMessage(10)) != null; ) {
            if (message instanceof ServiceMessage notice && notice.getServiceId() == CommonServices.NOTIFY_SUBSCRIPTION.getID()) {
                return TestClient.read(CommonServices.NOTIFY_SUBSCRIPTION, notice).getPath();
            }
        }
        return null;
    }

    /**
     * Passes the connections that it accepts on free loopback ports through to the ports of
     * servers, until it drops them.
     */
    private static final class Relay implements AutoCloseable {

        private final ExecutorService threads = Executors.newCachedThreadPool();
        private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();

        /**
         * @return a free loopback port whose connections pass through to the target port
         */
        int to(int target) throws IOException {
            final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            listeners.add(listener);
            threads.submit(() -> {
                while (true) {
                    final Socket in = listener.accept();
                    sockets.add(in);
                    threads.submit(() -> pass(in, target));
                }
            });
            return listener.getLocalPort();
        }

        private Void pass(Socket in, int target) throws IOException {
            try (in; Socket out = new Socket(InetAddress.getLoopbackAddress(), target)) {
                sockets.add(out);
                threads.submit(() -> {
                    try (in; out) {
                        return out.getInputStream().transferTo(in.getOutputStream());
                    }
                });
                in.getInputStream().transferTo(out.getOutputStream());
            }
            return null;
        }

        /**
         * Drops the connections passed through so far; later ones pass through again.
         */
        void drop() throws IOException {
            for (Socket socket : sockets) {
                socket.close();
            }
        }

        @Override
        public void close() throws IOException {
            for (ServerSocket listener : listeners) {
                listener.close();
            }
            drop();
            threads.shutdownNow();
        }
    }

    /**
     * A test licence loader whose licence licenses session and topic replication.
     */
    public static final class ReplicationLicenceLoader extends TestLicenceLoader {

        /**
         * Constructor.
         */
        public ReplicationLicenceLoader() {
            super(Set.of(LicenceQuery.ProductFeature.SESSION_REPLICATION, LicenceQuery.ProductFeature.TOPIC_REPLICATION));
        }
    }
}
