/*
 * Converts a ClientInfo to and from a byte stream as three consecutive parts: the session token
 * and the connection info, each through its own injected serialiser, followed by the session
 * properties as a string map via EncodedDataCodec. write and readUnchecked must keep the same
 * order, because readUnchecked finds each part by its position alone.
 */
package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenSerialiser;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ConnectionInfoSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClientInfo}.
 *
 */
@Immutable
public final class ClientInfoSerialiser extends AbstractSerialiser<ClientInfo> {

    /**
     * Delegates supplied at construction and used for the nested parts in both directions.
     */
    private final ConnectionInfoSerialiser connectionInfoSerialiser;
    private final SessionTokenSerialiser sessionTokenSerialiser;

    /**
     * Construct.
     *
     * @param sessionTokenSerialiser a
     * {@link SessionTokenSerialiser}
     * @param connectionInfoSerialiser a
     * {@link ConnectionInfoSerialiser}
     */
    public ClientInfoSerialiser(
        SessionTokenSerialiser sessionTokenSerialiser,
        ConnectionInfoSerialiser connectionInfoSerialiser) {
        this.sessionTokenSerialiser = sessionTokenSerialiser;
        this.connectionInfoSerialiser = connectionInfoSerialiser;
    }

    @Override
    public void write(OutputStream out, ClientInfo clientInfo) throws IOException {
        sessionTokenSerialiser.write(out, clientInfo.getSessionToken());
        connectionInfoSerialiser.write(out, clientInfo.getConnectionInfo());
        EncodedDataCodec.writeStringMap(out, clientInfo.getSessionProperties());
    }

    @Override
    protected ClientInfo readUnchecked(InputStream in) throws IOException {
        // Reads in the order write produced: token, connection info, then properties; reordering
        // either method would misread streams written by the other.
        SessionToken sessionToken = sessionTokenSerialiser.read(in);
        ConnectionInfo connectionInfo = connectionInfoSerialiser.read(in);
        Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(in);
        return new ClientInfo(sessionToken, connectionInfo, sessionProperties);
    }
}
