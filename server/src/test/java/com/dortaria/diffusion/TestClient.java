package com.dortaria.diffusion;

import com.dortaria.diffusion.api.internal.connection.ConnectionRequestType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.serialisers.AllSerialisersProvider;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.response.ConnectionResponseSerialiser;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A client of the server's own protocol for tests: a WebSocket at {@code /diffusion}, a connection
 * request and response, then service requests and responses, each message one binary frame written
 * and read by the server's own serialisers. It answers system pings; any other message the server
 * pushes (topic messages, service requests) waits in {@link #nextMessage}. A session whose
 * connection dropped can be taken up again by {@link #reconnect}.
 */
public final class TestClient implements AutoCloseable {

    /** The serialisers of the server's services. */
    public static final SerialisationContext SERIALISERS = new AllSerialisersProvider().provide();

    private static final InternalConnectionType TYPE = InternalConnectionType.WEBSOCKET_JAVA_CLIENT;
    private static final int VERSION = ProtocolVersion.CURRENT_VERSION.asByte();

    private final WebSocketMessageDeserialiser deserialiser = new WebSocketMessageDeserialiser(new MessageFromClientParser());
    private final CompletableFuture<ConnectionResponse> response = new CompletableFuture<>();
    private final Map<Long, CompletableFuture<ServiceMessage>> conversations = new ConcurrentHashMap<>();
    private final BlockingQueue<Message> pushed = new LinkedBlockingQueue<>();
    private final AtomicLong nextConversation = new AtomicLong();
    private final AtomicInteger sent = new AtomicInteger();
    private final AtomicInteger received = new AtomicInteger();
    private final CompletableFuture<Void> ended = new CompletableFuture<>();
    private final WebSocket socket;
    private volatile boolean reading = true;

    private TestClient(int port, byte[] request) throws Exception {
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI.create("ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/diffusion"),
                new Receiver())
            .get(10, TimeUnit.SECONDS);
        socket.sendBinary(ByteBuffer.wrap(request), true).get(10, TimeUnit.SECONDS);
    }

    private static ByteArrayOutputStream request(ConnectionRequestType type) throws IOException {
        return request(type, TYPE);
    }

    private static ByteArrayOutputStream request(ConnectionRequestType type, InternalConnectionType connectionType)
        throws IOException {
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        EncodedDataCodec.writeByte(request, (byte) VERSION);
        EncodedDataCodec.writeByte(request, ConnectionRequestType.TYPE_CONVERTER.toByte(type));
        EncodedDataCodec.writeByte(request, InternalConnectionType.TYPE_CONVERTER.toByte(connectionType));
        EncodedDataCodec.writeByte(request, ConnectionCapabilities.NO_CAPABILITIES.asByte());
        return request;
    }

    /**
     * Opens an anonymous session.
     *
     * @param port the port of the server's connector
     * @return the client, its connection response received
     */
    public static TestClient connect(int port) throws Exception {
        return connect(port, "", null);
    }

    /**
     * Opens a session as a principal; a refused one leaves the client with the refusal.
     *
     * @param port the port of the server's connector
     * @param principal the principal, empty for anonymous
     * @param password the password, or null for none
     * @return the client, its connection response received
     */
    public static TestClient connect(int port, String principal, String password) throws Exception {
        return connect(port, principal, password, 0);
    }

    /**
     * Opens a session that the server keeps for a while after its connection drops.
     *
     * @param port the port of the server's connector
     * @param principal the principal, empty for anonymous
     * @param password the password, or null for none
     * @param reconnectTimeout how long, in milliseconds, the session may await a reconnection
     * @return the client, its connection response received
     */
    public static TestClient connect(int port, String principal, String password, int reconnectTimeout)
        throws Exception {
        final TestClient client = new TestClient(port, connectRequest(principal, password, reconnectTimeout));
        client.response.get(10, TimeUnit.SECONDS);
        return client;
    }

    /**
     * Opens the session of a gateway client, which names itself by its gateway type and id.
     *
     * @param port the port of the server's connector
     * @param principal the principal
     * @param password the password
     * @param type the gateway type
     * @param id the gateway id
     * @return the client, its connection response received
     */
    public static TestClient connectGateway(int port, String principal, String password, String type, String id)
        throws Exception {
        final ByteArrayOutputStream request = request(ConnectionRequestType.CONNECT, InternalConnectionType.WEBSOCKET_GATEWAY_CLIENT);
        EncodedDataCodec.writeInt32(request, 0);
        EncodedDataCodec.writeString(request, principal);
        new CredentialsSerialiser().write(request, CredentialsImpl.createPasswordCredentials(password));
        EncodedDataCodec.writeStringMap(request, Map.of("$GatewayType", type, "$GatewayId", id));
        final TestClient client = new TestClient(port, request.toByteArray());
        client.response.get(10, TimeUnit.SECONDS);
        return client;
    }

    /**
     * @param principal the principal, empty for anonymous
     * @param password the password, or null for none
     * @param reconnectTimeout how long, in milliseconds, the session may await a reconnection
     * @return the connection request that opens such a session, the payload of the first frame
     */
    public static byte[] connectRequest(String principal, String password, int reconnectTimeout) throws IOException {
        final ByteArrayOutputStream request = request(ConnectionRequestType.CONNECT);
        EncodedDataCodec.writeInt32(request, reconnectTimeout);
        EncodedDataCodec.writeString(request, principal);
        new CredentialsSerialiser().write(request,
            password == null ? CredentialsImpl.NO_CREDENTIALS : CredentialsImpl.createPasswordCredentials(password));
        EncodedDataCodec.writeStringMap(request, Map.of());
        return request.toByteArray();
    }

    /**
     * Opens a new connection to the session of a client whose connection dropped, with its session
     * token and the counts of the messages it sent and received.
     *
     * @param port the port of the server's connector
     * @param dropped the client whose connection dropped
     * @return the client, its connection response received
     */
    public static TestClient reconnect(int port, TestClient dropped) throws Exception {
        final ByteArrayOutputStream request = request(ConnectionRequestType.RECONNECT);
        EncodedDataCodec.writeByteArray(request, dropped.response().getSessionToken().getBytes());
        EncodedDataCodec.writeInt32(request, dropped.sent.get() + 1);
        EncodedDataCodec.writeInt32(request, dropped.received.get());
        final TestClient client = new TestClient(port, request.toByteArray());
        client.response.get(10, TimeUnit.SECONDS);
        return client;
    }

    /**
     * @return the server's connection response: its code and, once connected, the session id
     */
    public ConnectionResponse response() {
        return response.join();
    }

    /**
     * Sends a service request and awaits its response.
     *
     * @param service the service
     * @param request the request
     * @return the response; an error response throws {@link com.dortaria.diffusion.command.ErrorReasonException}
     */
    public <C, R> R request(ServiceDefinition<C, R> service, C request) throws Exception {
        final long cid = nextConversation.incrementAndGet();
        final CompletableFuture<ServiceMessage> answer = new CompletableFuture<>();
        conversations.put(cid, answer);
        send(ServiceMessage.Type.REQUEST, service.getID(), new ConversationId(cid),
            write(service.requestSerialiserFor(SERIALISERS, TYPE.getClientType(), VERSION), request));
        final ServiceMessage message = answer.get(10, TimeUnit.SECONDS);
        if (message.getType() == ServiceMessage.Type.ERROR) {
            throw ServiceAdapter.readError(message);
        }
        return service.responseSerialiserFor(SERIALISERS, TYPE.getClientType(), VERSION)
            .read(message.getBody().asInputStream());
    }

    /**
     * @param timeoutSeconds how long to wait
     * @return the next message the server pushed, a {@code ClientTopicMessage} or a
     *         {@link ServiceMessage} request, or null if none came in time
     */
    public Message nextMessage(long timeoutSeconds) throws InterruptedException {
        return pushed.poll(timeoutSeconds, TimeUnit.SECONDS);
    }

    /**
     * @param service the service of a request that the server sent
     * @param request the request
     * @return the request's value
     */
    public static <C> C read(ServiceDefinition<C, ?> service, ServiceMessage request) throws IOException {
        return service.requestSerialiserFor(SERIALISERS, TYPE.getClientType(), VERSION).read(request.getBody().asInputStream());
    }

    /**
     * Answers a request that the server sent.
     *
     * @param service its service
     * @param request the request
     * @param value the response
     */
    public <R> void respond(ServiceDefinition<?, R> service, ServiceMessage request, R value) throws IOException {
        send(ServiceMessage.Type.RESPONSE, service.getID(), request.getConversationId(),
            write(service.responseSerialiserFor(SERIALISERS, TYPE.getClientType(), VERSION), value));
    }

    private static <T> byte[] write(WriteSerialiser<T> serialiser, T value) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, value);
        return out.toByteArray();
    }

    private synchronized void send(ServiceMessage.Type type, int serviceId, ConversationId cid, byte[] body) throws IOException {
        final ServiceMessage message = ServiceMessage.create(type, serviceId, cid, IBytes.toIBytes(body), MessagePriority.DEFAULT);
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(message.getMessageType());
        message.writeBody(frame);
        socket.sendBinary(ByteBuffer.wrap(frame.toByteArray()), true).join();
        sent.incrementAndGet();
    }

    /**
     * Stops reading what the server sends, which then waits in the connection and at the server.
     */
    public void stopReading() {
        reading = false;
    }

    /**
     * Reads again, and waits for the connection to end.
     *
     * @param timeoutSeconds how long to wait
     * @return true if the connection ended in time
     */
    public boolean readToEnd(long timeoutSeconds) throws InterruptedException {
        reading = true;
        socket.request(1);
        try {
            ended.get(timeoutSeconds, TimeUnit.SECONDS);
            return true;
        }
        catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }

    @Override
    public void close() {
        socket.abort();
    }

    /**
     * Reads the frames: the connection response first, then messages.
     */
    private final class Receiver implements WebSocket.Listener {
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            final byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            frame.write(bytes, 0, bytes.length);
            if (last) {
                try {
                    received(ByteBuffer.wrap(frame.toByteArray()));
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                frame.reset();
            }
            if (reading) {
                webSocket.request(1);
            }
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            response.completeExceptionally(new IOException("closed " + statusCode + " " + reason));
            ended.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            response.completeExceptionally(error);
            ended.complete(null);
        }

        private void received(ByteBuffer bytes) throws Exception {
            if (!response.isDone()) {
                response.complete(new ConnectionResponseSerialiser().read(new ByteArrayInputStream(bytes.array())));
                return;
            }
            final Message message = deserialiser.deserialise(bytes);
            received.incrementAndGet();
            if (message instanceof ServiceMessage service && service.getType() != ServiceMessage.Type.REQUEST) {
                final CompletableFuture<ServiceMessage> answer = conversations.remove(service.getConversationId().getValue());
                if (answer != null) {
                    answer.complete(service);
                }
            }
            else if (message instanceof ServiceMessage ping && ping.getServiceId() == CommonServices.SYSTEM_PING.getID()) {
                respond(CommonServices.SYSTEM_PING, ping, PingResponse.PING_RESPONSE);
            }
            else {
                pushed.add(message);
            }
        }
    }
}
