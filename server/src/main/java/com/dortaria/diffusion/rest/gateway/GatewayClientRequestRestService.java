/*
 * Routes gateway client REST requests to a handler chosen by exact request path, using a fixed
 * table built once when the class is initialised. The superclass asks getRequestResponseHandler
 * for each path and does the rest of the request handling with the handler returned, the shared
 * ObjectMapper and the command service passed in at construction. The table is written only in the
 * static initialiser and read afterwards, so Java's class initialisation guarantees every thread
 * sees it fully built and no locking is needed.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.rest.RequestResponseHandler;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.SimpleCommandRestService;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link Service Rest service} for handling all gateway client
 * {@link GatewayClientRequest request} messages.
 */
@ThreadSafe
public class GatewayClientRequestRestService
    extends SimpleCommandRestService<GatewayClientRequest, GatewayResponse> {

    /**
     * A mapping from request paths to the processing handlers responsible for processing those paths.
     */
    private static final Map<String, GatewayClientRequestResponseHandler> PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
            = new HashMap<>(10);

    static {
        // The HashMap was created with capacity 10, which HashMap rounds up to 16 buckets with a
        // resize threshold of 12, so these ten entries never trigger a resize.
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/client/configuration",
                     GetConfigurationRequestResponseHandler.GET_CONFIGURATION_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/client/status",
                     GetStatusRequestResponseHandler.GET_STATUS_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/client/operation/invoke",
                     InvokeClientOperationRequestResponseHandler.INVOKE_CLIENT_OPERATION_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/client/serviceTypes",
                     ServiceTypesRequestResponseHandler.SERVICE_TYPES_REQUEST_RESPONSE_HANDLER);
        // This path reuses the service types handler, so it and the serviceTypes path get
        // identical processing.
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/client/sharedConfigTypes",
                     ServiceTypesRequestResponseHandler.SERVICE_TYPES_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/sub/configuration",
                     SubConfigurationRequestResponseHandler.SUB_CONFIGURATION_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/service/status",
                     ServiceStatusRequestResponseHandler.SERVICE_STATUS_REQUEST_RESPONSE_HANDLER);
        // Keys are matched whole, not by prefix, so this entry is distinct from the service status
        // and service operation invoke paths.
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/service",
                     ServiceManagementRequestResponseHandler.SERVICE_MANAGEMENT_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/sharedConfig",
                     SharedConfigManagementRequestResponseHandler.SHARED_CONFIG_MANAGEMENT_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
                .put("/rest/gateway/control/v1/service/operation/invoke",
                     InvokeServiceOperationRequestResponseHandler.INVOKE_SERVICE_OPERATION_REQUEST_RESPONSE_HANDLER);
    }

    /**
     * Constructor.
     *
     * @param restClientManager the {@link RestClientManager}.
     * @param objectMapper the {@link ObjectMapper}.
     * @param commandService the {@link Service} of {@link GatewayResponse gateway responses} sourced from
     * {@link GatewayClientRequest gateway client commands}.
     */
    public GatewayClientRequestRestService(final RestClientManager restClientManager,
                                           final ObjectMapper objectMapper,
                                           final Service<GatewayClientRequest,
                                                                GatewayResponse,
                                                                RestClient> commandService) {
        super(restClientManager, objectMapper, commandService);
    }

    /**
     * Returns null for any path that is not an exact key in the table, for example one with a
     * trailing slash or a different version segment.
     */
    @Override
    protected RequestResponseHandler<GatewayClientRequest,
                                          GatewayResponse> getRequestResponseHandler(final String path) {
        return PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.get(path);
    }

    /**
     * Package-private, so code in the same package can check how many paths are registered; with
     * the initialiser as written this is 10.
     */
    int getPathToRequestResponseHandlerMapSize() {
        return PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.size();
    }
}
