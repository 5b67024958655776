// Stand-in for the client library, which can't be had: it opens no session to another server.
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.util.Map;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * Stand-in for the session factory of the client library, which this build does not hold. The
 * server's fan-out links, remote servers and usage provider are built with it; a session that
 * they try to open fails with a {@link SessionEstablishmentTransientException}, as a server that
 * can't be reached would, so they log the failure and retry as they do for such a server.
 */
@Immutable
public final class NoClientLibrarySessionFactory implements ExtendedSessionFactory {

    @Override
    public Session open(String url) {
        throw new SessionEstablishmentTransientException("No client library in this build: cannot open " + url);
    }

    @Override
    public Session openReverse(String url, NetworkChannel channel) {
        throw new SessionEstablishmentTransientException("No client library in this build: cannot open " + url);
    }

    @Override
    public ExtendedSessionFactory requestedConnectionType(InternalConnectionType connectionType) {
        return this;
    }

    @Override
    public ExtendedSessionFactory property(String key, String value) {
        return this;
    }

    @Override
    public ExtendedSessionFactory requestedProtocol(ProtocolVersion protocolVersion) {
        return this;
    }

    @Override
    public SessionFactory principal(String principal) {
        return this;
    }

    @Override
    public SessionFactory password(String password) {
        return this;
    }

    @Override
    public SessionFactory properties(Map<String, String> properties) {
        return this;
    }

    @Override
    public SessionFactory listener(Session.Listener listener) {
        return this;
    }

    @Override
    public SessionFactory errorHandler(Session.ErrorHandler errorHandler) {
        return this;
    }

    @Override
    public SessionFactory reconnectionTimeout(int timeout) {
        return this;
    }

    @Override
    public SessionFactory reconnectionStrategy(ReconnectionStrategy strategy) {
        return this;
    }

    @Override
    public SessionFactory sslContext(SSLContext context) {
        return this;
    }

    @Override
    public SessionFactory credentials(Credentials credentials) {
        return this;
    }

    @Override
    public SessionFactory connectionTimeout(int timeout) {
        return this;
    }

    @Override
    public SessionFactory writeTimeout(int timeout) {
        return this;
    }

    @Override
    public SessionFactory inputBufferSize(int size) {
        return this;
    }

    @Override
    public SessionFactory outputBufferSize(int size) {
        return this;
    }

    @Override
    public SessionFactory maximumQueueSize(int size) {
        return this;
    }

    @Override
    public SessionFactory recoveryBufferSize(int size) {
        return this;
    }

    @Override
    public SessionFactory noReconnection() {
        return this;
    }

    @Override
    public SessionFactory maximumMessageSize(int size) {
        return this;
    }

    @Override
    public SessionFactory secureTransport(boolean secure) {
        return this;
    }
}
