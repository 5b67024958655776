package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Opens sessions. A factory is immutable: each setting method returns a new factory.
 */
public interface SessionFactory {

    /**
     * @param principal the principal
     * @return a factory with the principal set
     */
    SessionFactory principal(String principal);

    /**
     * @param password the password
     * @return a factory with password credentials
     */
    SessionFactory password(String password);

    /**
     * @param properties session properties the session proposes
     * @return a factory with the properties added
     */
    SessionFactory properties(Map<String, String> properties);

    /**
     * @param listener notified of state changes of the sessions opened
     * @return a factory with the listener set
     */
    SessionFactory listener(Session.Listener listener);

    /**
     * @param errorHandler notified of errors of the sessions opened
     * @return a factory with the error handler set
     */
    SessionFactory errorHandler(Session.ErrorHandler errorHandler);

    /**
     * @param timeout how long a session may try to reconnect, in milliseconds
     * @return a factory with the timeout set
     */
    SessionFactory reconnectionTimeout(int timeout);

    /**
     * @param strategy how reconnection attempts are scheduled
     * @return a factory with the strategy set
     */
    SessionFactory reconnectionStrategy(ReconnectionStrategy strategy);

    /**
     * @param context the SSL context for secure connections
     * @return a factory with the context set
     */
    SessionFactory sslContext(SSLContext context);

    /**
     * @param credentials the credentials
     * @return a factory with the credentials set
     */
    SessionFactory credentials(Credentials credentials);

    /**
     * @param timeout the connection timeout, in milliseconds
     * @return a factory with the timeout set
     */
    SessionFactory connectionTimeout(int timeout);

    /**
     * @param timeout the write timeout, in milliseconds
     * @return a factory with the timeout set
     */
    SessionFactory writeTimeout(int timeout);

    /**
     * @param size the input buffer size, in bytes
     * @return a factory with the size set
     */
    SessionFactory inputBufferSize(int size);

    /**
     * @param size the output buffer size, in bytes
     * @return a factory with the size set
     */
    SessionFactory outputBufferSize(int size);

    /**
     * @param size the maximum size of the outbound queue, in messages
     * @return a factory with the size set
     */
    SessionFactory maximumQueueSize(int size);

    /**
     * @param size the number of sent messages kept to resend after a reconnection
     * @return a factory with the size set
     */
    SessionFactory recoveryBufferSize(int size);

    /**
     * @return a factory whose sessions do not reconnect
     */
    SessionFactory noReconnection();

    /**
     * @param size the maximum message size, in bytes
     * @return a factory with the size set
     */
    SessionFactory maximumMessageSize(int size);

    /**
     * @param secure true to connect with TLS
     * @return a factory with the transport security set
     */
    SessionFactory secureTransport(boolean secure);

    /**
     * Opens a session, waiting until it is connected.
     *
     * @param url the URL of the server
     * @return the session
     * @throws AuthenticationException if the server refuses the credentials
     * @throws SessionEstablishmentException if the session cannot be established
     */
    Session open(String url);
}
