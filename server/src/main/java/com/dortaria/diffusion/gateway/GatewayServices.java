package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Interface to the gateway services.
 */
public interface GatewayServices extends Startable {
    /**
     * Name of the gateway session metric collector.
     * */
    String METRIC_COLLECTOR_NAME = "$GatewaySessionMetricCollector";

    /**
     * Lists the current gateway clients.
     *
     * @return the list of current gateway clients.
     * */
    List<GatewayClientKey> getClients();

    /**
     * Registers the gateway client for the session.
     *
     * @param session the session of the gateway client to register.
     * @param request the {@link GatewayClient} to register.
     * @return the result of the registration.
     * */
    CompletableFuture<GatewayRegistrationResponse> registerClient(SessionDescription session, GatewayClient request);

    /**
     * Creates a gateway client if it is not known.
     *
     * @param session the session of the new gateway client.
     * @param client the {@link GatewayClientKey} for the gateway
     *               client to create.
     * @return the result of the operation.
     * */
    CompletableFuture<Void> createClientIfNotKnown(SessionDescription session, GatewayClientKey client);

    /**
     * Save the configuration for a {@link GatewayClient}.
     *
     * @param session the session of the gateway client.
     * @param request the {@link GatewayClient} whose configuration should be saved.
     * @return the result of the save operation.
     * */
    CompletableFuture<Void> saveClientConfiguration(SessionDescription session, GatewayClient request);

    /**
     * Removes a gateway client.
     *
     * @param session the session of the gateway client.
     * @param client the {@link GatewayClientKey} to delete.
     * @return the result of the deletion operation.
     * */
    CompletableFuture<Void> removeClient(SessionDescription session, GatewayClientKey client);

    /**
     * Send a message to the active gateway client.
     *
     * @param request the message to send to the gateway client.
     * @return the result of sending the message.
     * */
    CompletionStage<GatewayResponse> sendToGatewayClient(GatewayClientRequest request);

    /**
     * Send a request to a gateway client on a local client connection.
     *
     * @param localRequestChunks the local client request
     * @param internalClient the local client
     * @return The gateway response
     */
    CompletableFuture<GatewayResponse> sendToLocalGatewayClient(
            GatewayClientRequest localRequestChunks,
            InternalClient internalClient
    );

    /**
     * Validates the gateway client.
     *
     * @param session the session of the gateway client.
     * @param clientDescription the {@link GatewayClientKey} to validate.
     * @param configurationMode the {@link Gateway.ConfigurationMode} of the gateway client.
     * @param hash the hash value for the gateway client.
     * @return the result of validating the gateway client.
     * */
    CompletableFuture<Gateway.GatewayValidationResponse> validateClient(
        SessionDescription session,
        GatewayClientKey clientDescription,
        Gateway.ConfigurationMode configurationMode,
        byte[] hash);

    /**
     * Gets the details of the gateway clients.
     *
     * @param session the session of the gateway client.
     * @param request the request.
     * @return the gateway client details.
     * */
    CompletableFuture<GatewayClientDetailList> getClientDetailList(
        SessionDescription session,
        GatewayClientDetailListRequest request);
}
