/*
 * Gives the client-level variant of the operation details REST call, supplying the three hooks the
 * abstract GetOperationDetailsService calls in order. The request is first checked to be a GET
 * carrying a client session id, and that id is stored in a ClientRequestDataHolder. The holder is
 * then used once to build the request listing the client's operations and once more for each
 * operation to build its detail request. Every request built here is a GatewayClientRequest
 * addressed to that client session.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link Service Rest service} for handling gateway message
 * {@link GatewayClientRequest request} messages.
 */
@ThreadSafe
public final class GetClientOperationDetailsService extends GetOperationDetailsService {

    /**
     * Constructor.
     *
     * @param restClientManager the {@link RestClientManager}.
     * @param objectMapper the {@link ObjectMapper}.
     * @param delegateService the {@link Service} of {@link GatewayResponse gateway responses} sourced from
     * {@link GatewayClientRequest gateway client commands}.
     */
    public GetClientOperationDetailsService(final RestClientManager restClientManager,
                                            final ObjectMapper objectMapper,
                                            final Service<GatewayClientRequest,
                                                GatewayResponse,
                                                RestClient> delegateService) {
        super(restClientManager, objectMapper, delegateService);
    }

    /**
     * The HTTP method is checked before the session id, so a non-GET request fails on the method
     * even if its session id is also bad; either failure surfaces as RequestValidationException
     * before any gateway request is sent.
     */
    @Override
    protected RequestDataHolder validateRequest(final HTTPRequest httpRequest) throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        final InternalSessionId internalSessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        return new ClientRequestDataHolder(internalSessionId);
    }

    /**
     * Listing a client's operations takes no arguments, so one shared request instance is reused
     * for every call.
     */
    @Override
    protected GatewayClientRequest createOperationsRequest(final RequestDataHolder requestDataHolder) {
        return new GatewayClientRequest(requestDataHolder.getInternalSessionId(),
                                        GetOperationsRequest.GET_OPERATIONS_REQUEST);
    }


    /**
     * Called once per operation named in the operations response, each time with the same holder
     * that validateRequest returned.
     */
    @Override
    protected GatewayClientRequest createOperationDetailRequest(final RequestDataHolder requestDataHolder,
                                                                final String operationName) {
        return new GatewayClientRequest(requestDataHolder.getInternalSessionId(),
                                        new GetOperationDetailRequest(operationName));
    }


    /**
     * Implementation for storing data in the request for later use.
     */
    static class ClientRequestDataHolder implements RequestDataHolder {
        /**
         * The session id is the only request data this client-level variant needs to carry between
         * validation and request building.
         */
        private final InternalSessionId internalSessionId;

        ClientRequestDataHolder(final InternalSessionId internalSessionId) {
            this.internalSessionId = internalSessionId;
        }

        @Override
        public InternalSessionId getInternalSessionId() {
            return internalSessionId;
        }
    }
}
