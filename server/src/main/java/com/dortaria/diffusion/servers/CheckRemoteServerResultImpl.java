/*
 * Holds the connection state of a remote server and the reason a connection failed, as an
 * immutable value whose equality covers both. The constructor normalises the message so the other
 * methods can use it without null checks.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The state of the connection to a remote server.
 */
@Immutable
public final class CheckRemoteServerResultImpl implements RemoteServers.CheckRemoteServerResult {

    private final ConnectionState connectionState;
    private final String failureMessage;

    /**
     * Constructor.
     *
     * @param connectionState the state
     * @param failureMessage why the connection failed, or empty
     */
    public CheckRemoteServerResultImpl(ConnectionState connectionState, String failureMessage) {
        this.connectionState = Objects.requireNonNull(connectionState);
        // A null message becomes empty, so equals, hashCode and toString can call it directly. A
        // result built with a null message therefore equals one built with an empty string.
        this.failureMessage = failureMessage == null ? "" : failureMessage;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String getFailureMessage() {
        return failureMessage;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CheckRemoteServerResultImpl &&
            connectionState == ((CheckRemoteServerResultImpl) o).connectionState &&
            failureMessage.equals(((CheckRemoteServerResultImpl) o).failureMessage);
    }

    @Override
    public int hashCode() {
        return 31 * connectionState.hashCode() + failureMessage.hashCode();
    }

    @Override
    public String toString() {
        // The message is appended only when non-empty: state S with message "refused" gives "S:
        // refused", and with no message gives just "S".
        return connectionState + (failureMessage.isEmpty() ? "" : ": " + failureMessage);
    }
}
