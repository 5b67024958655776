/*
 * Gives the service-level variant of the operation details REST call, fetching the operations of
 * one named service of a gateway client. Validation requires a GET request carrying both a client
 * session id and a service id, and keeps both in a ServiceRequestDataHolder. The base class then
 * passes that holder back to createOperationsRequest and, once per listed operation, to
 * createOperationDetailRequest. Both factories address the client session and name the service,
 * and the detail request also names the operation.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.gateway.Gateway;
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
public final class GetServiceOperationDetailsService extends GetOperationDetailsService {

    /**
     * Constructor.
     *
     * @param restClientManager the {@link RestClientManager}.
     * @param objectMapper the {@link ObjectMapper}.
     * @param delegateService the {@link Service} of {@link GatewayResponse gateway responses} sourced from
     * {@code  gateway client commands}.
     */
    public GetServiceOperationDetailsService(final RestClientManager restClientManager,
                                             final ObjectMapper objectMapper,
                                             final Service<GatewayClientRequest,
                                                 GatewayResponse,
                                                 RestClient> delegateService) {
        super(restClientManager, objectMapper, delegateService);
    }

    @Override
    protected RequestDataHolder validateRequest(final HTTPRequest httpRequest) throws RequestValidationException {
        // The checks run in order of HTTP method, session id, then service id, and the first one
        // that fails throws, so later checks are not reached.
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        final InternalSessionId internalSessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        final Gateway.ServiceId serviceId = GatewayHTTPRequestValidator.validateServiceId(httpRequest);
        return new ServiceRequestDataHolder(internalSessionId, serviceId);
    }

    @Override
    protected GatewayClientRequest createOperationsRequest(final RequestDataHolder requestDataHolder) {
        // The cast succeeds because the base class passes back exactly the holder that
        // validateRequest above created.
        final ServiceRequestDataHolder serviceOperationsRequest = (ServiceRequestDataHolder) requestDataHolder;
        return new GatewayClientRequest(serviceOperationsRequest.getInternalSessionId(),
                                        new GetServiceOperationsRequest(serviceOperationsRequest.getServiceId()));
    }

    @Override
    protected GatewayClientRequest createOperationDetailRequest(final RequestDataHolder requestDataHolder,
                                                                final String operationName) {
        // Each detail request names both the service and the operation, since operation names are
        // looked up within the chosen service.
        final ServiceRequestDataHolder serviceOperationsRequest = (ServiceRequestDataHolder) requestDataHolder;
        return new GatewayClientRequest(serviceOperationsRequest.getInternalSessionId(),
                                        new GetServiceOperationDetailRequest(
                                                serviceOperationsRequest.getServiceId(), operationName));
    }


    /**
     * Implementation for storing data in the request for later use.
     */
    static class ServiceRequestDataHolder implements RequestDataHolder {
        /**
         * Both values are final and set only in the constructor, so a holder does not change while
         * its concurrent detail requests are built.
         */
        private final InternalSessionId internalSessionId;
        private final Gateway.ServiceId serviceId;


        ServiceRequestDataHolder(final InternalSessionId internalSessionId, final Gateway.ServiceId serviceId) {
            this.internalSessionId = internalSessionId;
            this.serviceId = serviceId;
        }

        @Override
        public InternalSessionId getInternalSessionId() {
            return internalSessionId;
        }

        /**
         * Package-private and not on RequestDataHolder, so it is reachable only after casting to
         * this class.
         */
        Gateway.ServiceId getServiceId() {
            return serviceId;
        }
    }
}
