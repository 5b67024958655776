/*
 * Stands in for a primary initiator link that cannot operate: it is marked failed with the given
 * message on construction, answers every check from that failed state, ignores connection
 * lifecycle calls, and throws if asked to register a secondary acceptor.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.concurrent.CompletableFuture;

/**
 * Disabled {@link RemoteServerPrimaryLink}.
 */
final class RemoteServerPrimaryLinkDisabled extends AbstractRemoteServerLink implements RemoteServerPrimaryLink {

    /**
     * Constructor.
     */
    RemoteServerPrimaryLinkDisabled(final RemoteServers.PrimaryInitiator primaryInitiator, String errorMessage) {
        super((RemoteServerDefinition) primaryInitiator, null);
        // The link is failed from construction onwards, and no method in this class clears that
        // state.
        setFailed(errorMessage);
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check(boolean retry) {
        return failedCheck();
    }

    /**
     * No connections are ever opened, so starting, deactivating and closing have nothing to act
     * on.
     */
    @Override
    public void startConnections(boolean activate) {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void closeConnections() {
    }

    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(InternalClient internalClient, String requestId) {
        // Reaching this is treated as a programming error, so it throws instead of returning a
        // failed future.
        throw new AssertionError("Disabled primary initiator register acceptor requested");
    }

    @Override
    public void sessionClosed(InternalClient closedClient) {
    }

}
