package com.dortaria.diffusion.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * An MQTT client's DISCONNECT closes its session, and the server's DISCONNECT reaches the client
 * before its connection closes.
 */
class MQTTDisconnectTest extends SharedServerTest {

    @Test
    void aClientsDisconnectClosesItsSessionAtOnceAsClosedByTheClient() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            admin.request(CommonServices.SESSION_PROPERTIES_REGISTRATION_2,
                new SessionPropertiesListenerRegistrationRequest(new ConversationId(99), Set.of("$MQTTClientId")));
            for (boolean webSocket : new boolean[] {false, true}) {
                final Mqtt5BlockingClient client = mqtt("leaving", webSocket).buildBlocking();
                client.connect();
                client.disconnect();

                // The administrator's session properties listener hears of the session's close.
                SessionPropertiesEvent closed = null;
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
    void aRetainedPublishIsAlwaysAnsweredWithDisconnectAndTheConnectionCloses() throws Exception {
        // 20 times over each transport, enough to show a DISCONNECT that comes and goes.
        for (int i = 0; i < 40; i++) {
            final CompletableFuture<Throwable> disconnected = new CompletableFuture<>();
            final Mqtt5BlockingClient client = mqtt("retainer" + i, i % 2 == 1)
                .addDisconnectedListener(context -> disconnected.complete(context.getCause()))
                .buildBlocking();
            client.connect();
            client.publishWith().topic("retained").retain(true).payload(new byte[] {1}).send();

            // The client is told when its connection closes, with the DISCONNECT that the server sent.
            final Throwable cause = disconnected.get(5, TimeUnit.SECONDS);
            assertEquals(Mqtt5DisconnectReasonCode.RETAIN_NOT_SUPPORTED,
                ((Mqtt5DisconnectException) cause).getMqttMessage().getReasonCode(), "publish " + i);
        }
    }

    private static Mqtt5ClientBuilder mqtt(String identifier, boolean webSocket) {
        final Mqtt5ClientBuilder builder = MqttClient.builder().useMqttVersion5().identifier(identifier)
            .serverHost(InetAddress.getLoopbackAddress()).serverPort(server.port(0));
        return webSocket ? builder.webSocketConfig().serverPath("diffusion").applyWebSocketConfig() : builder;
    }
}
