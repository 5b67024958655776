package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.HTTPRequestParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;
import com.dortaria.diffusion.webserver.WebServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The handler for an HTTP request from a client.
 *
 */
@ThreadSafe
public final class HTTPConnectionHandlerImpl extends AbstractConnectionHandler
    implements HTTPConnectionHandler {
    private static final Logger LOG = I18nLogger.getLogger(
        HTTPConnectionHandlerImpl.class);
    private static final ConstantByteBufferSupplier HTTP_413_RESPONSE =
        new ConstantByteBufferSupplier() {
            @Override
            protected ByteBuffer initialiseBuffer() {
                ByteBuffer result = ByteBuffer.allocate(100);
                result.put(
                    CharsetUtils.stringToASCII(
                        "HTTP/1.1 413 Request Entity Too Large"));
                result.put(HTTPConstants.CRLF);
                result.put(
                    ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
                result.put(HTTPConstants.CRLF);
                result.flip();
                return result;
            }
        };

    /** which kind of HTTP request has been started, if any */
    private volatile HandlerContext context =
        HandlerContext.NO_REQUEST;
    /** The client associated with this connection after a certain request */
    private volatile HTTPConnectionSession associatedClient =
        null;
    /** The thread affinity under which this connection was last active */
    private volatile Object inboundThreadAffinityKey =
        super.inboundThreadAffinityKey();

    /**
     * Discriminate the type of socket connection and create the appropriate
     * handler.
     *
     * @param connector the {@link Connector} that accepted the connection.
     * @param theAcceptedChannel the connected channel
     * @param firstByteBuffer the {@link ByteBuffer} containing the discriminant
     *     content (i.e. for an HTTP connection, the first character
     *     "G", "D", etc.)
     *
     * @return a switch to the new handler if the content is HTTP and the
     *     connector supports HTTP, a close if the connector does not support
     *     HTTP, {@code null} if the content is not HTTP
     * @throws IOException if the read control cannot be created
     */
    @SuppressWarnings("fallthrough")
    public static ReadControlSource.ReadControl discriminate(
        Connector connector,
        NetworkChannel theAcceptedChannel,
        ByteBuffer firstByteBuffer) throws IOException {

        switch (firstByteBuffer.get(firstByteBuffer.position())) {
            case 'G':
            case 'H':
            case 'P':
            case 'O':
                // HTTP request
                if (connector.getWebServer() == null) {
                    LOG.warn(
                        "COMMS_CONNECTOR_DOES_NOT_SUPPORT_HTTP",
                        connector);
                    return ReadControlSource.READ_CONTROL.close();
                }
                return ReadControlSource.READ_CONTROL.switchHandler(
                    new HTTPConnectionHandlerImpl(
                        connector,
                        theAcceptedChannel));
            case 'D':
                // HTTP DELETE request
                if (connector.getWebServer() == null) {
                    LOG.warn(
                        "COMMS_CONNECTOR_DOES_NOT_SUPPORT_HTTP",
                        connector);
                    return ReadControlSource.READ_CONTROL.close();
                }
                return ReadControlSource.READ_CONTROL.switchHandler(
                    new HTTPConnectionHandlerImpl(
                        connector,
                        theAcceptedChannel));
            default:
                return null;
        }
    }

    /**
     * Constructor.
     *
     * @param theConnector the connector that accepted the connection
     * @param theAcceptedChannel the connected channel
     */
    public HTTPConnectionHandlerImpl(
        Connector theConnector,
        NetworkChannel theAcceptedChannel) {

        super(theConnector, theAcceptedChannel);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.io.nio.ReadChannelHandler#handleInput(
     *      java.nio.ByteBuffer)
     */
    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer byteBuffer) throws IOException {
        Connector connector = getConnector();
        WebServer webServer = connector.getWebServer();
        ReadControlSource.ReadControl res = ReadControlSource.READ_CONTROL.complete();

        // While there is data to process and there have been no errors
        while (byteBuffer.hasRemaining() && res == ReadControlSource.READ_CONTROL.complete()) {
            HTTPHeaders headers =
                HTTPHeaders.parseBuffer(byteBuffer);

            if (headers == null) {
                return incomplete();
            }

            long writeTimeout = connector.getTimeoutsConfig().getWriteTimeout();
            InternalHTTPRequest request;
            try {
                request =
                    HTTPRequestParser.parseHTTPRequest(
                        getChannel(),
                        webServer::getMaxInboundRequestSize,
                        headers,
                        byteBuffer,
                        writeTimeout);
                if (request == null) {
                    return incomplete();
                }
            }
            catch (MaxMessageSizeException ex) {
                getChannel().write(HTTP_413_RESPONSE.get(), writeTimeout);
                webServer.closeClientSessionOnMaxRequestSize(
                    connector.getClientManager(),
                    headers);
                return ReadControlSource.READ_CONTROL.close();
            }

            // If the method is not supported send the appropriate response
            if (!request.getMethod().isSupported()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "COMMS_HTTP_METHOD_NOT_SUPPORTED",
                        request.getMethod(),
                        request.getRemoteAddress(),
                        request);
                }

                request.writeResponse(request.getNotImplementedResponse());
                setContext(HandlerContext.NO_REQUEST);
                return ReadControlSource.READ_CONTROL.close();
            }

            setContext(HandlerContext.UNKNOWN_REQUEST);
            setClientForPollingConnection(null, inboundThreadAffinityKey);

            res = webServer.processRequest(this, request, byteBuffer);
        }
        return res;
    }

    private ReadControlSource.ReadControl incomplete() {
        setContext(HandlerContext.PARTIAL_REQUEST);
        LOG.trace("Incomplete HTTP request - waiting for more.");
        return ReadControlSource.READ_CONTROL.partial();
    }

    @Override
    public boolean isConnectionHandler() {
        return (this.context == HandlerContext.CONNECTION_REQUEST ||
            this.context == HandlerContext.WS_CONNECTION) && super.isConnectionHandler();
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.io.nio.ReadChannelHandler#handleEOF()
     */
    @Override
    @InboundThreadOnly
    public void handleEOF() {
        HTTPConnectionSession theClient =
            this.associatedClient;
        if (theClient != null) {
            theClient.httpReadEOF(getChannel());
        }
    }

    @Override
    protected boolean shouldLogError(
        IOException cause,
        InetSocketAddress peerAddress) {

        return !Exceptions.isAcceptableClose(cause);
    }

    /* (non-Javadoc)
     * @see
     *      com.dortaria.diffusion.comms.http.HTTPConnectionContext#
     *      setContext(com.dortaria.diffusion.comms.http.
     *                  HTTPConnectionContext.HandlerContext)
     */
    @Override
    public void setContext(HandlerContext theContext) {
        this.context = theContext;
    }

    /**
     * Returns the key provided by the superclass when this handler was
     * created, or the last key set by
     * {@link #setClientForPollingConnection(HTTPConnectionSession, Object)}.
     */
    @Override
    public Object inboundThreadAffinityKey() {
        return inboundThreadAffinityKey;
    }

    @Override
    public boolean setClientForPollingConnection(
            HTTPConnectionSession client,
            Object affinityKey) {
        associatedClient = client;
        if (affinityKey != inboundThreadAffinityKey) {
            inboundThreadAffinityKey = affinityKey;
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final String contextString;
        switch (context) {
            case VIRTUAL_HOST_REQUEST:
            case HTTP_SERVICE_REQUEST:
            case PARTIAL_REQUEST:
            case WS_CONNECTION:
            case NO_REQUEST:
                contextString = context.formatString();
                break;
            default:
                String clientName;
                if (associatedClient == null) {
                    clientName = "none";
                }
                else {
                    clientName = associatedClient.getClientID();
                }
                contextString = String.format(
                    context.formatString(),
                    clientName);
        }

        return super.toString() + "[" + contextString + "]";
    }
}
