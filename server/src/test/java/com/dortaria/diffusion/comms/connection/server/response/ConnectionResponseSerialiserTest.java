/*
 * Writes connection responses with ConnectionResponseSerialiser and reads them back, checking
 * every field the response kind carries. A full response brings the session id, token, ping period
 * and maximum message size; a refusal brings only its code and protocol version.
 */
package com.dortaria.diffusion.comms.connection.server.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The response to a connection request, written by the server and read by a connecting client.
 */
class ConnectionResponseSerialiserTest {

    private final ConnectionResponseSerialiser serialiser = new ConnectionResponseSerialiser();

    /**
     * Fails if the reader leaves any written bytes unread, so writer and reader must agree on the
     * exact layout.
     */
    private ConnectionResponse roundTrip(ConnectionResponse response) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, response);
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        final ConnectionResponse result = serialiser.read(in);
        assertEquals(0, in.available());
        return result;
    }

    @Test
    void connectedSessionResponseCarriesTheSessionDetails() throws Exception {
        final SessionToken token = new SessionTokenGeneratorImpl().next();
        // The negative first part checks that the sign of a session id survives; 1 << 20 is
        // 1,048,576.
        final ConnectionResponse result = roundTrip(ConnectionResponse.createConnectionResponse(
            ProtocolVersion.CURRENT_VERSION, new SessionIdImpl(-5, 77), token, 90_000, 1 << 20));

        assertEquals(ResponseCode.OK, result.getCode());
        assertEquals(ProtocolVersion.CURRENT_VERSION, result.getProtocolVersion());
        assertEquals(new SessionIdImpl(-5, 77), result.getSessionId());
        assertEquals(token, result.getSessionToken());
        assertEquals(90_000, result.getSystemPingPeriod());
        assertEquals(1 << 20, result.getMaximumMessageSize());
    }

    @Test
    void refusalCarriesOnlyItsCode() throws Exception {
        // Two refusal codes, each under PROTOCOL_12_VERSION rather than the current version, which
        // must come back unchanged.
        for (ResponseCode code : new ResponseCode[] {ResponseCode.LICENSE_EXCEEDED, ResponseCode.DOWNGRADE}) {
            final ConnectionResponse result =
                roundTrip(ConnectionResponse.createResponse(ProtocolVersion.PROTOCOL_12_VERSION, code));
            assertEquals(code, result.getCode());
            assertEquals(ProtocolVersion.PROTOCOL_12_VERSION, result.getProtocolVersion());
            // A refusal has no session, so its session id reads back as null.
            assertNull(result.getSessionId());
        }
    }
}
