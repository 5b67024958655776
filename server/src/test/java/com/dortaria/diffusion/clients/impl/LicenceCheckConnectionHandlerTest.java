/*
 * Drives a LicenceCheckConnectionHandler through dynamic proxies of its collaborators and records
 * what it does with each request. Each connect call builds a fresh handler whose licence checks
 * read session counts from a ClientSessions proxy. A refusal shows up as a response written to the
 * handshake proxy, and acceptance as the request reaching the next handler proxy. The two lists
 * collect across calls within one test, and JUnit's default per-method instances give each test
 * empty lists.
 */
package com.dortaria.diffusion.clients.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecksImpl;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

/**
 * The licence check on connections, as the chain of connection handlers applies it: a connection
 * over the licence's hard limit is refused with {@link ResponseCode#LICENSE_EXCEEDED}, one over
 * the soft limit still goes on. The test licence allows 100 sessions (soft 80) and 10 remote
 * server sessions (soft 8).
 */
class LicenceCheckConnectionHandlerTest {

    /**
     * Responses the handler wrote to the handshake, one per refused connection.
     */
    private final List<Object> responses = new ArrayList<>();
    /**
     * Fourth argument of each call that reached the next handler, one per accepted connection.
     */
    private final List<Object> passedOn = new ArrayList<>();

    /**
     * Builds a dynamic proxy of an interface that hands each call's method name and arguments to
     * onCall and returns what it gives back, so one lambda can answer or record every method.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> onCall) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (p, method, args) -> onCall.apply(method.getName(), args));
    }

    /** Connects through a licence check handler with the given numbers of sessions. */
    private void connect(int sessions, int remoteServerSessions, InternalConnectionType type) {
        // Answers getNumberOfConnectedSessions with sessions and every other method with
        // remoteServerSessions, so the remote count reaches whichever other query the licence
        // checks make.
        final ClientSessions clientSessions = proxy(ClientSessions.class, (name, args) ->
            name.equals("getNumberOfConnectedSessions") ? sessions : remoteServerSessions);
        final LicenceCheckConnectionHandler handler = new LicenceCheckConnectionHandler(
            new ConnectionLicenseChecksImpl(new TestLicenceLoader().getLicence(), clientSessions));
        // Any call on the handshake records its first argument; the tests read it back as the
        // refusal response.
        final InboundHandshake handshake = proxy(InboundHandshake.class, (name, args) -> responses.add(args[0]));
        final ConnectionHandler next = proxy(ConnectionHandler.class, (name, args) -> passedOn.add(args[3]));
        final ConnectionRequest request = new ConnectionRequest(
            ProtocolVersion.CURRENT_VERSION, type, null, "fred", CredentialsImpl.NO_CREDENTIALS, Map.of(), 0);

        // The handler is given next as the chain it may pass the request on to; whether it does is
        // what the two lists show.
        handler.connect(
            next, null, new ConnectionContext(null, "localhost", null, handshake), request, new ConnectionState());
    }

    @Test
    void sessionOverTheHardLimitIsRefused() {
        // With 100 connected sessions the count has reached the hard limit of 100, so the new
        // connection is refused without being passed on, and the refusal carries the current
        // protocol version and no session id.
        connect(100, 0, InternalConnectionType.WEBSOCKET_JAVA_CLIENT);

        assertEquals(List.of(), passedOn);
        assertEquals(1, responses.size());
        final ConnectionResponse response = (ConnectionResponse) responses.get(0);
        assertEquals(ResponseCode.LICENSE_EXCEEDED, response.getCode());
        assertEquals(ProtocolVersion.CURRENT_VERSION, response.getProtocolVersion());
        assertNull(response.getSessionId());
    }

    @Test
    void sessionBelowTheHardLimitGoesOnAndRemoteServerIsAlsoHeldToTheRemoteLimits() {
        // 99 sessions is over the soft limit of 80 but under the hard limit, so it goes on; its
        // remote count of 10 does not stop it because a Java client is not held to the remote
        // limits.
        connect(99, 10, InternalConnectionType.WEBSOCKET_JAVA_CLIENT);
        // A server client with 9 remote sessions is under the remote hard limit of 10 and goes on.
        connect(0, 9, InternalConnectionType.WEBSOCKET_SERVER_CLIENT);
        assertEquals(2, passedOn.size());
        assertEquals(List.of(), responses);

        // At 10 remote sessions each of the three remote connection types is refused, leaving only
        // the two connections accepted before.
        connect(0, 10, InternalConnectionType.WEBSOCKET_SERVER_CLIENT);
        connect(0, 10, InternalConnectionType.WEBSOCKET_REVERSE_CLIENT);
        connect(0, 10, InternalConnectionType.HTTP_SERVER_CLIENT);
        assertEquals(3, responses.size());
        assertEquals(2, passedOn.size());
    }
}
