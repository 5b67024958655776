package com.dortaria.diffusion.messagechannel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.SharedServerTest;
import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A session that the administrator closes is sent its abort, and then the server closes the connection.
 */
class AbortCloseTest extends SharedServerTest {

    @Test
    void theServerClosesTheConnectionAfterTheAbortOfASessionThatTheAdministratorCloses() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            admin.request(CommonServices.SESSION_PROPERTIES_REGISTRATION_2,
                new SessionPropertiesListenerRegistrationRequest(new ConversationId(99), Set.of("$SessionId")));

            // Over WebSocket the last frame is the protocol's abort message, type 28.
            final String webSocket = closeAndReadToEnd(admin, webSocketConnect());
            assertTrue(webSocket.endsWith("82011c"), webSocket);

            // Over MQTT 5 the last packet is a DISCONNECT for an administrative action.
            final String mqtt = closeAndReadToEnd(admin, new byte[] {0x10, 14, 0, 4, 'M', 'Q', 'T', 'T', 5, 2, 0, 60, 0, 0, 1, 'x'});
            assertTrue(mqtt.endsWith("e0029800"), mqtt);
        }
    }

    /**
     * Opens a session with the bytes given, has the administrator close it, and reads until the
     * server closes the connection; a read that times out, the connection left open, fails the test.
     *
     * @return what was read after the first byte of the connection response, in hex
     */
    private static String closeAndReadToEnd(TestClient admin, byte[] connect) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port(0))) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(connect);
            // As a client waits for it, the session is closed once its connection response has begun
            // to come: over WebSocket, after the upgrade's response.
            final InputStream in = socket.getInputStream();
            final StringBuilder upgrade = new StringBuilder();
            while (connect[0] == 'G' && !upgrade.toString().endsWith("\r\n\r\n")) {
                upgrade.append((char) in.read());
            }
            in.read();
            InternalSessionId id = null;
            for (Message m; id == null && (m = admin.nextMessage(5)) != null; ) {
                for (SessionPropertiesEvent e
                    : TestClient.read(CommonServices.SESSION_PROPERTIES_EVENT_2, (ServiceMessage) m).getEvents()) {
                    if (e.getType() == SessionPropertiesEvent.Type.OPEN && !e.sessionId().equals(admin.response().getSessionId())) {
                        id = e.sessionId();
                    }
                }
            }
            admin.request(CommonServices.CLOSE_CLIENT, new CloseClientRequest(id));
            return HexFormat.of().formatHex(in.readAllBytes());
        }
    }

    private static byte[] webSocketConnect() throws IOException {
        final byte[] request = TestClient.connectRequest("", null, 0);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("GET /diffusion HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        // One binary frame, masked with a zero key.
        out.write(new byte[] {(byte) 0x82, (byte) (0x80 | request.length), 0, 0, 0, 0});
        out.write(request);
        return out.toByteArray();
    }
}
