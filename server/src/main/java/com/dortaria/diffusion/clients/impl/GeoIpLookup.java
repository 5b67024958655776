/*
 * A connection handler that, for both new connections and reconnections, stores geo-IP data for
 * the remote IP address in the shared connection state. It then hands the request on to the next
 * handler. The lookup runs only while the GeoIPManager reports it is enabled; otherwise the
 * request passes through with the state untouched.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;

import net.jcip.annotations.Immutable;

/**
 * Looks-up geo data for a remote IP and adds it to the connection state.
 *
 * The processing ends at this point and final processing handler
 * (is invoked with null next handler).
 */
@Immutable
final class GeoIpLookup implements ConnectionHandler {

    private final GeoIPManager geoIPManager;

    GeoIpLookup(GeoIPManager geoIPManager) {
        this.geoIPManager = geoIPManager;
    }

    @Override
    public void connect(
            ConnectionHandler next,
            ConnectorContext connectorContext,
            ConnectionContext connectionContext,
            ConnectionRequest connectionRequest,
            ConnectionState connectionState) {

        maybeSetGeoIpData(
                connectionContext,
                connectionState);

        // The next handler is given null as its own chain argument, so it must finish processing
        // without calling further handlers.
        next.connect(null, connectorContext, connectionContext, connectionRequest,
                connectionState);
    }

    @Override
    public void reconnect(ConnectionHandler next,
                          ConnectorContext connectorContext,
                          ConnectionContext connectionContext,
                          ReconnectionRequest connectionRequest,
                          ConnectionState connectionState,
                          InternalClient reconnectionClient,
                          ClientInfo originalDetails) {

        maybeSetGeoIpData(
                connectionContext,
                connectionState);

        next.reconnect(null, connectorContext, connectionContext, connectionRequest,
                connectionState, reconnectionClient, originalDetails);
    }

    private void maybeSetGeoIpData(
            ConnectionContext connectionContext,
            ConnectionState connectionState) {

        if (geoIPManager.isEnabled()) {
            // The address comes from the connection context, so a reconnection is looked up by its
            // current address, not by anything in the original client info.
            final String remoteIPAddress = connectionContext.remoteIpAddress();
            connectionState.setGeoIpData(geoIPManager.getGeoIPData(remoteIPAddress));
        }
    }
}
