/*
 * Builds the link that connects a primary initiator to its remote servers, or a disabled link
 * carrying a reason when it cannot run. The checks run in a fixed order, so only the first failing
 * one is reported: licence, then connector name, then each URL, then an empty URL list. A working
 * link gets the factory's shared connector manager, network contexts, configuration, reverse
 * connector and licence, plus the caller's scheduler and the parsed server details.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.licence.LicenceQuery;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Creates the links of primary initiators. A primary initiator that the
 * licence does not permit, or whose connector or URLs are invalid, gets a
 * disabled link that reports why.
 */
@Immutable
final class RemoteServerPrimaryLinkFactoryImpl implements RemoteServerPrimaryLinkFactory {

    private final ConnectorManager connectorManager;
    private final NetworkContextPool networkContexts;
    private final InternalServerConfig serverConfig;
    private final ReversePrimaryConnector reverseConnector;
    private final LicenceQuery licence;

    /**
     * Constructor.
     *
     * @param connectorManager the connectors
     * @param networkContexts the network contexts
     * @param serverConfig the server configuration
     * @param reverseConnector makes the reverse connections
     * @param licence the licence
     */
    RemoteServerPrimaryLinkFactoryImpl(
        ConnectorManager connectorManager,
        NetworkContextPool networkContexts,
        InternalServerConfig serverConfig,
        ReversePrimaryConnector reverseConnector,
        LicenceQuery licence) {
        this.connectorManager = connectorManager;
        this.networkContexts = networkContexts;
        this.serverConfig = serverConfig;
        this.reverseConnector = reverseConnector;
        this.licence = licence;
    }

    /**
     * Each check returns as soon as it fails, so a later check never runs for an initiator that an
     * earlier one rejects.
     */
    @Override
    public RemoteServerPrimaryLink create(
        RemoteServers.PrimaryInitiator primaryInitiator,
        RemoteServerPrimaryScheduler scheduler) {

        if (!licence.isLicensed(LicenceQuery.ProductFeature.REMOTE_CONNECTIONS)) {
            return new RemoteServerPrimaryLinkDisabled(primaryInitiator, "Remote connections are not licensed");
        }
        // The connector name is read through RemoteServerDefinition, so the initiator passed in
        // must be of that type, or the cast throws.
        final String connectorName = ((RemoteServerDefinition) primaryInitiator).getConnector();
        final Connector connector = connectorManager.getConnector(connectorName);
        if (connector == null) {
            return new RemoteServerPrimaryLinkDisabled(primaryInitiator, "Unknown connector '" + connectorName + "'");
        }
        final List<ServerDetails> serverDetails = new ArrayList<>();
        // The URLs are converted in the order given, so the server details keep that order.
        for (String url : primaryInitiator.getUrls()) {
            try {
                serverDetails.add(toServerDetails(url));
            }
            catch (IllegalArgumentException ex) {
                // The first bad URL disables the whole link, and any later URLs are not checked.
                return new RemoteServerPrimaryLinkDisabled(primaryInitiator, "Invalid URL '" + url + "'");
            }
        }
        // This is reached only when the initiator has no URLs at all, since any bad URL has
        // already returned.
        if (serverDetails.isEmpty()) {
            return new RemoteServerPrimaryLinkDisabled(primaryInitiator, "No URLs");
        }
        return new RemoteServerPrimaryLinkImpl(
            primaryInitiator,
            connector,
            serverDetails,
            networkContexts,
            reverseConnector,
            scheduler,
            licence,
            serverConfig);
    }

    /**
     * Converts one URL to WebSocket server details, taking the host, port, security flag and path
     * from the parsed URI. The transport is always WEBSOCKET. An IllegalArgumentException thrown
     * here is caught by create and turned into a disabled link.
     */
    private static ServerDetails toServerDetails(String url) {
        final DiffusionURI uri = DiffusionURI.parse(url);
        // The prefix test accepts both "ws" and "wss" and rejects a scheme such as "http".
        if (!uri.getScheme().startsWith("ws")) {
            throw new IllegalArgumentException("Unsupported scheme " + uri.getScheme());
        }
        return new ServerDetailsImpl(
            SessionAttributes.Transport.WEBSOCKET, uri.getHost(), uri.getPort(), uri.isSecure(), uri.getPath());
    }
}
