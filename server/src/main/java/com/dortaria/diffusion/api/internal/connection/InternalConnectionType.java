package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The kind of a connection: the client type and transport of the session it carries, with the
 * codes by which a connection request names it.
 */
public enum InternalConnectionType {
    /**
     * A connection whose request names no type.
     */
    UNSPECIFIED_CLIENT(0, "UC", "Unspecified client", ClientType.OTHER, TransportType.WEBSOCKET),

    /**
     * A Java client over WebSocket.
     */
    WEBSOCKET_JAVA_CLIENT(1, "WJ", "Java WebSocket client", ClientType.JAVA, TransportType.WEBSOCKET),

    /**
     * A Java client over HTTP long polling.
     */
    HTTP_JAVA_CLIENT(2, "HJ", "Java HTTP client", ClientType.JAVA, TransportType.HTTP_LONG_POLL),

    /**
     * Another server of the cluster.
     */
    CLUSTER_PEER_CLIENT(3, "CP", "Cluster peer", ClientType.JAVA, TransportType.WEBSOCKET),

    /**
     * A server that connects to this one as a remote server, over WebSocket.
     */
    WEBSOCKET_SERVER_CLIENT(4, "WS", "Remote server", ClientType.JAVA, TransportType.WEBSOCKET),

    /**
     * A server that connects to this one as a remote server, over HTTP long polling.
     */
    HTTP_SERVER_CLIENT(5, "HS", "Remote server over HTTP", ClientType.JAVA, TransportType.HTTP_LONG_POLL),

    /**
     * This server's session on a remote server that connected to it in reverse.
     */
    WEBSOCKET_REVERSE_CLIENT(6, "RC", "Reverse connection client", ClientType.JAVA, TransportType.WEBSOCKET),

    /**
     * A remote server that opens a reverse connection to this one.
     */
    WEBSOCKET_REVERSE_SERVER(7, "RS", "Reverse connection server", ClientType.JAVA, TransportType.WEBSOCKET),

    /**
     * A server that copies topics from this one by fan-out, over WebSocket.
     */
    WEBSOCKET_FANOUT_CLIENT(8, "WF", "Fan-out client", ClientType.JAVA, TransportType.WEBSOCKET),

    /**
     * A server that copies topics from this one by fan-out, over HTTP long polling.
     */
    HTTP_FANOUT_CLIENT(9, "HF", "Fan-out client over HTTP", ClientType.JAVA, TransportType.HTTP_LONG_POLL),

    /**
     * A usage provider that reports usage to this server.
     */
    USAGE_PROVIDER_CLIENT(10, "UP", "Usage provider", ClientType.JAVA, TransportType.WEBSOCKET),

    /**
     * A client of the REST API.
     */
    REST_CLIENT(11, "RE", "REST client", ClientType.REST, TransportType.OTHER),

    /**
     * An MQTT client over TCP.
     */
    MQTT_TCP_CLIENT(12, "MT", "MQTT client", ClientType.MQTT, TransportType.TCP),

    /**
     * An MQTT client over WebSocket.
     */
    MQTT_WEBSOCKET_CLIENT(13, "MW", "MQTT WebSocket client", ClientType.MQTT, TransportType.WEBSOCKET),

    /**
     * A gateway, which connects external systems to this server.
     */
    WEBSOCKET_GATEWAY_CLIENT(14, "WG", "Gateway client", ClientType.JAVA, TransportType.WEBSOCKET);

    /**
     * The byte codes of the connection types in the connection handshake and in serialised
     * session descriptions.
     */
    public static final EnumConverter<InternalConnectionType> TYPE_CONVERTER;

    private static final Map<String, InternalConnectionType> BY_HEADER =
        Arrays.stream(values()).collect(Collectors.toMap(t -> t.header, Function.identity()));

    static {
        final EnumConverter.Builder<InternalConnectionType> builder = new EnumConverter.Builder<>(InternalConnectionType.class);
        for (InternalConnectionType type : values()) {
            builder.bimap(type.code, type);
        }
        TYPE_CONVERTER = builder.build();
    }

    private final int code;

    private final String header;

    private final String displayName;

    private final ClientType clientType;

    private final TransportType transportType;

    InternalConnectionType(
        int code,
        String header,
        String displayName,
        ClientType clientType,
        TransportType transportType) {
        this.code = code;
        this.header = header;
        this.displayName = displayName;
        this.clientType = clientType;
        this.transportType = transportType;
    }

    /**
     * Returns the type named by the value of the type header of an HTTP connection request.
     *
     * @param header the header value, may be null
     * @return the type, or null if the value names none
     */
    public static InternalConnectionType byHeader(String header) {
        return header == null ? null : BY_HEADER.get(header);
    }

    /**
     * @return the client type of sessions of this connection type
     */
    public ClientType getClientType() {
        return clientType;
    }

    /**
     * @return the transport of this connection type
     */
    public TransportType getTransportType() {
        return transportType;
    }

    /**
     * @return true if sessions of this type belong to another server linked to this one as a
     *         remote server
     */
    public boolean isRemoteServer() {
        return this == WEBSOCKET_SERVER_CLIENT || this == HTTP_SERVER_CLIENT || this == WEBSOCKET_REVERSE_CLIENT;
    }

    /**
     * @return true if sessions of this type belong to another server that copies topics by fan-out
     */
    public boolean isFanOut() {
        return this == WEBSOCKET_FANOUT_CLIENT || this == HTTP_FANOUT_CLIENT;
    }

    /**
     * @return true if sessions of this type belong to a gateway
     */
    public boolean isGatewayClient() {
        return this == WEBSOCKET_GATEWAY_CLIENT;
    }

    /**
     * @return the name of this connection type for messages
     */
    public String getDisplayName() {
        return displayName;
    }
}
