/*
 * Tests sessions against the shared server, whose home uses the shipped security stores. WebSocket
 * sessions open through `TestClient` as anonymous, as admin, or with a wrong password. Requests
 * are then checked against the permissions the store gives each principal, including security
 * scripts, locked roles and principals, session locks, remote servers, a principal change and a
 * session-properties listener. The HTTP polling transport is driven by hand: `pollingSession`
 * obtains a token, `sendPing` posts one base64-encoded framed request, polls fetch the answers,
 * and `answers` parses the decoded body. MQTT 5 sessions use the HiveMQ blocking client on the
 * same port.
 */
package com.dortaria.diffusion;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.response.ConnectionResponseSerialiser;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.types.ErrorReportList;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Sessions open with the shipped home's security stores, over WebSocket and MQTT 5, and the
 * server answers what they send, a long poll over HTTP too.
 */
class SessionsTest extends SharedServerTest {

    /**
     * A wrong password still yields a connected `TestClient` whose connection response reports
     * `AUTHENTICATION_FAILED` with no session id; connecting does not throw.
     */
    @Test
    void webSocketSessionsOpenAnonymouslyAndAsAdministratorAndAWrongPasswordIsRefused() throws Exception {
        try (TestClient anonymous = TestClient.connect(server.port(0));
             TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient wrong = TestClient.connect(server.port(0), "admin", "wrong")) {

            assertEquals(ResponseCode.OK, anonymous.response().getCode());
            assertNotNull(anonymous.response().getSessionId());
            assertEquals(ResponseCode.OK, admin.response().getCode());
            assertNotNull(admin.response().getSessionId());
            assertEquals(ResponseCode.AUTHENTICATION_FAILED, wrong.response().getCode());
            assertNull(wrong.response().getSessionId());
        }
    }

    @Test
    void requestsAfterConnectingAreAnsweredAsTheSecurityStorePermits() throws Exception {
        try (TestClient anonymous = TestClient.connect(server.port(0));
             TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {

            // A subscribe from the anonymous session is accepted and answered with an empty (null)
            // response.
            assertNull(anonymous.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?a//", "")));
            assertEquals("admin",
                admin.request(CommonServices.GET_OWN_SESSION_PROPERTIES, null).getProperties().get("$Principal"));

            // The same request goes to both sessions. The anonymous one must be refused with
            // `ACCESS_DENIED`, while the admin one must get an answer.
            final LogEntriesRequest logs = new LogEntriesRequest(0, 1);
            assertEquals(ErrorReason.ACCESS_DENIED.getReasonCode(), assertThrows(ErrorReasonException.class,
                () -> anonymous.request(CommonServices.FETCH_LOG_ENTRIES, logs)).getErrorReason().getReasonCode());
            assertNotNull(admin.request(CommonServices.FETCH_LOG_ENTRIES, logs));
        }
    }

    @Test
    void aRoleOrPrincipalLockedByAdminIsChangedByAdminAloneThoughAnotherMayModifySecurity() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            // Gives `AUDITOR` `VIEW_SERVER` and locks that role to `admin`, and gives `EDITOR`
            // `MODIFY_SECURITY`. The whole script must succeed.
            assertEquals(ErrorReportList.SUCCESS, admin.request(CommonServices.UPDATE_SECURITY, new SecurityCommandScript(
                "set \"AUDITOR\" permissions [VIEW_SERVER]\nset \"AUDITOR\" locked by \"admin\"\n"
                    + "set \"EDITOR\" permissions [MODIFY_SECURITY]")));
            // Adds `editor` with the `EDITOR` role, and adds `kept` locked to `admin`.
            assertEquals(ErrorReportList.SUCCESS, admin.request(CommonServices.UPDATE_SYSTEM_AUTHENTICATION, new SecurityCommandScript(
                "add principal \"editor\" \"secret\" [\"EDITOR\"]\n"
                    + "add principal \"kept\" \"secret\" [\"CLIENT\"] locked by \"admin\"")));

            try (TestClient editor = TestClient.connect(server.port(0), "editor", "secret")) {
                // `editor` may modify security, yet changing the locked role is reported as
                // exactly one error in the returned list rather than thrown.
                assertEquals(1, editor.request(CommonServices.UPDATE_SECURITY,
                    new SecurityCommandScript("set \"AUDITOR\" permissions [CONTROL_SERVER]")).getErrors().size());
                // Removing the principal locked to `admin` is likewise reported as one error for
                // `editor`.
                assertEquals(1, editor.request(CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
                    new SecurityCommandScript("remove principal \"kept\"")).getErrors().size());
            }
            // The lock only binds other principals: `admin` can still change the role.
            assertEquals(ErrorReportList.SUCCESS, admin.request(CommonServices.UPDATE_SECURITY,
                new SecurityCommandScript("set \"AUDITOR\" permissions [VIEW_SERVER, VIEW_SESSION]")));
        }
    }

    @Test
    void sessionLocksAndRemoteServersAreServedAsTheSecurityStorePermits() throws Exception {
        try (TestClient anonymous = TestClient.connect(server.port(0));
             TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            final SessionLockRequest lock = new SessionLockRequest("locks/a", 1, Session.SessionLockScope.UNLOCK_ON_SESSION_LOSS);

            // CLIENT holds neither ACQUIRE_LOCK nor VIEW_SERVER.
            for (Executable denied : List.<Executable>of(
                () -> anonymous.request(CommonServices.ACQUIRE_SESSION_LOCK, lock),
                () -> anonymous.request(CommonServices.GET_SESSION_LOCKS, null),
                () -> anonymous.request(CommonServices.LIST_REMOTE_SERVERS, null))) {
                // Each of the three requests must fail with `ACCESS_DENIED` for the anonymous
                // session.
                assertEquals(ErrorReason.ACCESS_DENIED.getReasonCode(),
                    assertThrows(ErrorReasonException.class, denied).getErrorReason().getReasonCode());
            }
            // For `admin`, the lock is granted under its name and is the only lock listed
            // afterwards.
            assertEquals("locks/a", admin.request(CommonServices.ACQUIRE_SESSION_LOCK, lock).getLockName());
            assertEquals(Set.of("locks/a"), admin.request(CommonServices.GET_SESSION_LOCKS, null).getLocks().keySet());
            assertNotNull(admin.request(CommonServices.LIST_REMOTE_SERVERS, null));
        }
    }

    @Test
    void aSessionThatChangesItsPrincipalKeepsItsPropertiesAndIsFoundByItsSessionId() throws Exception {
        try (TestClient client = TestClient.connect(server.port(0))) {
            // The properties are captured before the change so that the identity and connection
            // properties can be compared after it.
            final Map<String, String> before = client.request(CommonServices.GET_OWN_SESSION_PROPERTIES, null).getProperties();
            assertTrue(client.request(CommonServices.CHANGE_PRINCIPAL,
                new ChangePrincipalRequest("admin", CredentialsImpl.createPasswordCredentials("password"))));

            final Map<String, String> after = client.request(CommonServices.GET_OWN_SESSION_PROPERTIES, null).getProperties();
            assertEquals("admin", after.get("$Principal"));
            // Changing principal must leave the session id, client address, transport and
            // connector unchanged; only `$Principal` changes.
            for (String key : List.of("$SessionId", "$ClientIP", "$Transport", "$Connector")) {
                assertEquals(before.get(key), after.get(key), key);
            }
            // A fetch by the unchanged session id must still select exactly one session.
            assertEquals(1, client.request(CommonServices.SESSION_FETCH, new SessionFetchQuery(
                "$SessionId is '" + client.response().getSessionId() + "'", Set.of(), 0, 0)).getTotalSelected());
        }
    }

    @Test
    void aListenerHearsOfAPropertyAddedToASession() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient other = TestClient.connect(server.port(0))) {
            // Registers `admin` as a listener for the `colour` property under conversation id 98.
            admin.request(CommonServices.SESSION_PROPERTIES_REGISTRATION_2,
                new SessionPropertiesListenerRegistrationRequest(new ConversationId(98), Set.of("colour")));
            admin.request(CommonServices.SET_SESSION_PROPERTIES,
                new SetSessionPropertiesRequest(other.response().getSessionId(), Map.of("colour", "red"), List.of()));

            // Reads messages until an `UPDATE` event turns up or `nextMessage` returns null.
            // Events of other types in the same batches are skipped, so the loop does not depend
            // on what else the listener is told first.
            SessionPropertiesEvent updated = null;
            for (Message m; updated == null && (m = admin.nextMessage(5)) != null; ) {
                for (SessionPropertiesEvent e
                    : TestClient.read(CommonServices.SESSION_PROPERTIES_EVENT_2, (ServiceMessage) m).getEvents()) {
                    if (e.getType() == SessionPropertiesEvent.Type.UPDATE) {
                        updated = e;
                    }
                }
            }
            assertNotNull(updated);
            assertEquals(other.response().getSessionId(), updated.sessionId());
            // A property that had no value before the update appears with an empty string as its
            // old value.
            assertEquals(Map.of("colour", ""), updated.getOldProperties());
            assertEquals(Map.of("colour", "red"), updated.getNewProperties());
        }
    }

    @Test
    void aPollWithNoProtocolVersionIsRefusedAsARequestWithNoProtocolVersion() throws Exception {
        // A poll-type request (`m` 1) with an unknown client token and no body, sent without the
        // protocol version a real session would have.
        final HttpRequest poll = HttpRequest.newBuilder(URI.create(
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port(0) + "/diffusion"))
            .header("m", "1").header("c", "unknown").POST(HttpRequest.BodyPublishers.noBody()).build();

        // The connection closes unanswered, once the client service has logged why.
        assertThrows(IOException.class, () -> HttpClient.newHttpClient().send(poll, HttpResponse.BodyHandlers.ofString()));
        // The server log is the only evidence of why the connection closed.
        assertTrue(Files.readString(home.resolve("logs/Server.log")).contains("ParseHTTPException: No protocol version"));
    }

    @Test
    void aLongPollSessionIsAnsweredInAPollThatAsksForDeflatedMessages() throws Exception {
        final HttpClient http = HttpClient.newHttpClient();
        final String token = pollingSession(http);
        // The ping is sent with sequence 0 before any poll, so the first poll can carry its
        // response.
        sendPing(http, token, 0);

        // Asks for deflate. The body is therefore inflated first and then base64-decoded, which
        // reverses the server's base64-then-deflate order.
        final HttpResponse<InputStream> poll = http.send(HttpRequest.newBuilder(polling()).header("m", "1")
            .header("c", token).header("Accept-Encoding", "deflate").POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofInputStream());
        assertEquals("deflate", poll.headers().firstValue("Content-Encoding").orElse(null));
        final List<String> answers =
            answers(ByteBuffer.wrap(Base64.getDecoder().decode(new InflaterInputStream(poll.body()).readAllBytes())));
        assertTrue(answers.contains("RESPONSE " + CommonServices.USER_PING.getID()), answers.toString());
    }

    @Test
    void theFirstTwoRequestsOfAPollingSessionAreBothHandledWhenTheLaterArrivesFirst() throws Exception {
        final HttpClient http = HttpClient.newHttpClient();
        final String token = pollingSession(http);
        // Sequence 1 is sent before sequence 0, so the server must hold the later request until
        // the earlier one arrives and then handle both.
        sendPing(http, token, 1);
        sendPing(http, token, 0);

        final List<String> answers = new ArrayList<>();
        // Polls repeatedly, collecting answers, because the two ping responses may come back in
        // one poll or across several.
        while (Collections.frequency(answers, "RESPONSE " + CommonServices.USER_PING.getID()) < 2) {
            answers.addAll(answers(ByteBuffer.wrap(Base64.getDecoder().decode(http.send(HttpRequest.newBuilder(polling())
                .header("m", "1").header("c", token).timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray()).body()))));
        }
    }

    @Test
    void mqttClientsConnectAndAWildcardSubscriberReceivesWhatAnotherPublishes() throws Exception {
        // A wrong admin password is refused in the CONNACK, with `NOT_AUTHORIZED` as the reason.
        final Mqtt5ConnAckException refused = assertThrows(Mqtt5ConnAckException.class,
            () -> mqtt("wrong").connectWith().simpleAuth().username("admin").password("wrong".getBytes(UTF_8))
                .applySimpleAuth().send());
        assertEquals(Mqtt5ConnAckReasonCode.NOT_AUTHORIZED, refused.getMqttMessage().getReasonCode());

        // The subscriber connects anonymously, and the publisher as `admin`.
        final Mqtt5BlockingClient subscriber = mqtt("subscriber");
        final Mqtt5BlockingClient publisher = mqtt("publisher");
        subscriber.connect();
        publisher.connectWith().simpleAuth().username("admin").password("password".getBytes(UTF_8)).applySimpleAuth().send();
        // The publishes stream is opened before subscribing, so a message delivered right after
        // the subscription cannot be missed.
        try (Mqtt5BlockingClient.Mqtt5Publishes publishes = subscriber.publishes(MqttGlobalPublishFilter.ALL)) {
            subscriber.subscribeWith().topicFilter("sensors/+/temperature").send();
            publisher.publishWith().topic("sensors/kitchen/temperature").payload("21".getBytes(UTF_8)).send();

            // `orElseThrow` fails the test if nothing arrives within ten seconds.
            final Mqtt5Publish received = publishes.receive(10, TimeUnit.SECONDS).orElseThrow();
            assertEquals("sensors/kitchen/temperature", received.getTopic().toString());
            assertEquals("21", new String(received.getPayloadAsBytes(), UTF_8));
        }
        finally {
            // Both clients disconnect in `finally` so that a failed assertion does not leave MQTT
            // sessions open on the shared server.
            subscriber.disconnect();
            publisher.disconnect();
        }
    }

    private static URI polling() {
        // Polling uses the same port as the WebSocket and MQTT sessions, at the `/diffusion` path.
        return URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port(0) + "/diffusion");
    }

    /**
     * @return the token of a new HTTP polling session
     */
    private static String pollingSession(HttpClient http) throws Exception {
        final byte[] connect = TestClient.connectRequest("", null, 0);
        // Overwrites the connection-type byte at index 2 with the HTTP Java client type, so that
        // the server opens a polling session for this request.
        connect[2] = InternalConnectionType.TYPE_CONVERTER.toByte(InternalConnectionType.HTTP_JAVA_CLIENT);
        // Parses the binary connection response. Its session token, in external form, goes in the
        // `c` header of every later request for this session.
        return new ConnectionResponseSerialiser().read(new ByteArrayInputStream(http.send(HttpRequest.newBuilder(polling())
                .header("m", "0").POST(HttpRequest.BodyPublishers.ofByteArray(connect)).build(),
            HttpResponse.BodyHandlers.ofByteArray()).body())).getSessionToken().toExternalString();
    }

    /**
     * Sends a user ping in a request of its own, as a polling client frames its messages.
     */
    private static void sendPing(HttpClient http, String token, int sequence) throws Exception {
        final ByteArrayOutputStream ping = new ByteArrayOutputStream();
        // The conversation id is `sequence + 1`, so sequences 0 and 1 send distinct ids 1 and 2.
        // The message is framed with the polling header that a polling client uses.
        ServiceMessage.create(ServiceMessage.Type.REQUEST, CommonServices.USER_PING.getID(),
            new ConversationId(sequence + 1), IBytes.toIBytes(new byte[0]), MessagePriority.DEFAULT)
            .writeWithPollingHeader(ping, null);
        // Header `m` 2 posts client messages, and `s` carries the sequence that orders them. The
        // body is the base64 text of the frame, and the reply is discarded.
        http.send(HttpRequest.newBuilder(polling()).header("m", "2").header("s", String.valueOf(sequence))
            .header("c", token)
            .POST(HttpRequest.BodyPublishers.ofString(Base64.getEncoder().encodeToString(ping.toByteArray()))).build(),
            HttpResponse.BodyHandlers.discarding());
    }

    /**
     * @return the messages of a poll's answer, each as its type and service id
     */
    private static List<String> answers(ByteBuffer messages) throws Exception {
        // The poll's answer is read as a run of frames until the buffer is empty. Each frame is a
        // big-endian four-byte length, one byte handed to the parser, then that many content
        // bytes. Each message is recorded as its type and service id, for example "RESPONSE"
        // followed by the `USER_PING` id.
        final List<String> answers = new ArrayList<>();
        while (messages.hasRemaining()) {
            final int length = messages.getInt();
            final ServiceMessage message = (ServiceMessage) new MessageFromClientParser().parseMessage(
                messages.get(), MessageEncoding.NO_ENCODING, messages.slice(messages.position(), length));
            // `slice` does not move the buffer, so the position is advanced by hand. For example,
            // a length of 5 read at 0 leaves the position at 5 after the extra byte, and it
            // becomes 10 here.
            messages.position(messages.position() + length);
            answers.add(message.getType() + " " + message.getServiceId());
        }
        return answers;
    }

    /**
     * Each client connects on loopback to the shared server's port. The identifier differs for
     * each client so that the sessions stay distinct.
     */
    private static Mqtt5BlockingClient mqtt(String identifier) {
        return MqttClient.builder().useMqttVersion5().identifier(identifier)
            .serverHost(InetAddress.getLoopbackAddress()).serverPort(server.port(0)).buildBlocking();
    }
}
