package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.message.MessageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * The definition of an inbound handshake carried out against an inbound
 * connection.
 * <p>
 * An inbound handshake response represents some collection of data to be
 * delivered to a client as part of the handshake.
 *
 */
public interface InboundHandshake extends CompletionStage<MessageChannel> {

    /**
     * The inbound connection has been upgraded to a {@link MessageChannel}.
     *
     * @param response
     *            the response received by the client
     * @param channel
     *            the newly-created message channel
     * @param numBytesUsed
     *            the number of bytes from the request (including handshake)
     *            that were actually used. Often, all of the request will be
     *            used for the initial handshake, but it's possible (though
     *            unusual) that some of the request was not needed. These extra
     *            bytes must be handled by the receiving handshake, if needed.
     * @return the bytes to pass as an initial request to the message channel
     * @throws IOException          if an exception occurs trying to
     *      initialise the channel
     */
    ByteBuffer complete(
            ConnectionResponse response,
            MessageChannel channel,
            int numBytesUsed)
            throws IOException;

    /**
     * There is no message channel but a response must be returned to the
     * client.
     *
     * @param response
     *            the response sent to the client
     */
    void respond(ConnectionResponse response);

    /**
     * Request at least this many bytes from the client before continuing with
     * the handshake.
     *
     * @return number of bytes
     */
    int getRequestBytes();

    /**
     * Add extra properties that should be added to the session properties.
     *
     * @param sessionProperties
     *            a mutable map that may be used to put additional
     *            session properties (nothing is added if not overridden).
     */
    default void putExtraSessionProperties(
            Map<String, String> sessionProperties) {
        // override to add properties
    }

    /**
     * Return a control operation that indicates how to continue reading the
     * connection.
     *
     * @return the request control to use to continue read
     * @see ReadControlSource
     */
    ReadControlSource.ReadControl thenResumeRead();
}
