/*
 * Drives the shared test server with a HiveMQ MQTT 5 client, over plain TCP and over WebSocket on
 * the same port, and with hand-built WebSocket frames on a raw socket. An administrator session,
 * registered as a session properties listener for $MQTTClientId, observes CLOSE events whose close
 * reason and old client id the tests check. Other tests wait for the client's disconnected
 * listener to report the server's DISCONNECT, or read the CONNACK frame directly.
 */
package com.dortaria.diffusion.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.SharedServerTest;
import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5DisconnectException;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5DisconnectReasonCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * An MQTT client's DISCONNECT closes its session, and the server's DISCONNECT reaches the client
 * before its connection closes. A CONNECT over WebSocket is answered however it is framed.
 */
class MQTTDisconnectTest extends SharedServerTest {

    @Test
    void aClientsDisconnectClosesItsSessionAtOnceAsClosedByTheClient() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            // Asking for $MQTTClientId makes close events carry the client identifier among the
            // old properties.
            admin.request(CommonServices.SESSION_PROPERTIES_REGISTRATION_2,
                new SessionPropertiesListenerRegistrationRequest(new ConversationId(99), Set.of("$MQTTClientId")));
            // false runs the client over plain TCP, true over WebSocket; both reach port(0)
            // through mqtt.
            for (boolean webSocket : new boolean[] {false, true}) {
                final Mqtt5BlockingClient client = mqtt("leaving", webSocket).buildBlocking();
                client.connect();
                client.disconnect();

                // The administrator's session properties listener hears of the session's close.
                SessionPropertiesEvent closed = null;
                // Reads until a CLOSE event is found or nextMessage returns null, in which case
                // closed stays null for the assertion below.
                for (Message m; closed == null && (m = admin.nextMessage(5)) != null; ) {
                    for (SessionPropertiesEvent e
                        : TestClient.read(CommonServices.SESSION_PROPERTIES_EVENT_2, (ServiceMessage) m).getEvents()) {
                        if (e.getType() == SessionPropertiesEvent.Type.CLOSE) {
                            closed = e;
                        }
                    }
                }
                assertNotNull(closed, "over WebSocket: " + webSocket);
                assertEquals(ClientControl.CloseReason.CLOSED_BY_CLIENT, closed.closeReason());
                assertEquals("leaving", closed.getOldProperties().get("$MQTTClientId"));
            }
        }
    }

    @Test
    void aDisconnectWithAReasonCodeButNoPropertyLengthClosesItsSessionAsClosedByTheClient() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            admin.request(CommonServices.SESSION_PROPERTIES_REGISTRATION_2,
                new SessionPropertiesListenerRegistrationRequest(new ConversationId(98), Set.of("$MQTTClientId")));
            final Mqtt5BlockingClient client = mqtt("reasoned", false).buildBlocking();
            client.connect();
            // A reason code alone, a remaining length of one, leaves out the property length.
            client.disconnectWith().reasonCode(Mqtt5DisconnectReasonCode.DISCONNECT_WITH_WILL_MESSAGE).send();

            // Other sessions on the shared server may close meanwhile, so only the event for
            // client reasoned counts; running out of messages falls through to the error.
            for (Message m; (m = admin.nextMessage(5)) != null; ) {
                for (SessionPropertiesEvent e
                    : TestClient.read(CommonServices.SESSION_PROPERTIES_EVENT_2, (ServiceMessage) m).getEvents()) {
                    if (e.getType() == SessionPropertiesEvent.Type.CLOSE
                        && "reasoned".equals(e.getOldProperties().get("$MQTTClientId"))) {
                        assertEquals(ClientControl.CloseReason.CLOSED_BY_CLIENT, e.closeReason());
                        return;
                    }
                }
            }
            throw new AssertionError("no close event");
        }
    }

    @Test
    void aRetainedPublishIsAlwaysAnsweredWithDisconnectAndTheConnectionCloses() throws Exception {
        // 20 times over each transport, enough to show a DISCONNECT that comes and goes.
        for (int i = 0; i < 40; i++) {
            // Completed by the disconnected listener with the cause it is given.
            final CompletableFuture<Throwable> disconnected = new CompletableFuture<>();
            // Odd values of i use WebSocket, so the 40 runs split evenly over the two transports.
            final Mqtt5BlockingClient client = mqtt("retainer" + i, i % 2 == 1)
                .addDisconnectedListener(context -> disconnected.complete(context.getCause()))
                .buildBlocking();
            client.connect();
            client.publishWith().topic("retained").retain(true).payload(new byte[] {1}).send();

            // The client is told when its connection closes, with the DISCONNECT that the server sent.
            final Throwable cause = disconnected.get(5, TimeUnit.SECONDS);
            // The cast fails for any cause other than Mqtt5DisconnectException, so only a close
            // reported with the server's DISCONNECT passes, and its reason code must be
            // RETAIN_NOT_SUPPORTED on every run.
            assertEquals(Mqtt5DisconnectReasonCode.RETAIN_NOT_SUPPORTED,
                ((Mqtt5DisconnectException) cause).getMqttMessage().getReasonCode(), "publish " + i);
        }
    }

    @Test
    void aConnectSplitOverTwoWebSocketFramesSentTogetherIsAnswered() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port(0))) {
            // A read that gets no data within 5 seconds throws instead of leaving the test
            // hanging.
            socket.setSoTimeout(5000);
            final OutputStream out = socket.getOutputStream();
            final InputStream in = socket.getInputStream();
            // The mqtt subprotocol header selects MQTT on the /diffusion path.
            out.write(("GET /diffusion HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n"
                + "Sec-WebSocket-Protocol: mqtt\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            final StringBuilder upgrade = new StringBuilder();
            // Reads one byte at a time up to the blank line that ends the response headers, so no
            // byte of a later frame is consumed.
            while (!upgrade.toString().endsWith("\r\n\r\n")) {
                upgrade.append((char) in.read());
            }
            assertTrue(upgrade.toString().startsWith("HTTP/1.1 101"), upgrade.toString());

            // An MQTT 5 CONNECT of client "split", in two binary frames with a mask of zeros.
            final byte[] connect = {0x10, 18, 0, 4, 'M', 'Q', 'T', 'T', 5, 2, 0, 60, 0, 0, 5, 's', 'p', 'l', 'i', 't'};
            // 20 bytes of CONNECT plus two headers of 6 bytes each: the first byte, the length
            // byte with the mask bit, and a four-byte mask.
            final byte[] frames = new byte[connect.length + 12];
            frames[0] = (byte) 0x82;
            frames[1] = (byte) (0x80 | 8);
            // The first 8 bytes of the CONNECT go after the first header, at offset 6.
            System.arraycopy(connect, 0, frames, 6, 8);
            // The second frame starts at 6 + 8 = 14, and its 12 bytes of payload start at 20.
            frames[14] = (byte) 0x82;
            frames[15] = (byte) (0x80 | connect.length - 8);
            System.arraycopy(connect, 8, frames, 20, connect.length - 8);
            // One write, so both frames can reach the server together.
            out.write(frames);

            // A binary frame holding a CONNACK comes back.
            assertEquals(0x82, in.read());
            // Skips the length byte of the server's frame.
            in.read();
            assertEquals(0x20, in.read());
        }
    }

    private static Mqtt5ClientBuilder mqtt(String identifier, boolean webSocket) {
        final Mqtt5ClientBuilder builder = MqttClient.builder().useMqttVersion5().identifier(identifier)
            .serverHost(InetAddress.getLoopbackAddress()).serverPort(server.port(0));
        // The WebSocket path matches the /diffusion path of the hand-built upgrade request.
        return webSocket ? builder.webSocketConfig().serverPath("diffusion").applyWebSocketConfig() : builder;
    }
}
