package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.rest.RestService;
import com.dortaria.diffusion.rest.RestServiceHandler;

import net.jcip.annotations.ThreadSafe;

/**
 * The HTTP service handler of the gateway control REST endpoints. The web server makes it by
 * name; the endpoints are set once the REST services are configured.
 */
@ThreadSafe
public final class GatewayRestServiceMapper extends RestServiceHandler {

    private static final String PREFIX = "/rest/gateway/control/v1/";

    private static volatile GatewayClientRequestRestService theClientRequestService;
    private static volatile RestService theClientOperationDetailsService;
    private static volatile RestService theServiceOperationDetailsService;
    private static volatile RestService theClientDetailsService;

    /**
     * Sets the endpoints.
     *
     * @param clientRequestService the requests to gateway clients, at the paths it holds
     * @param clientOperationDetailsService the operations of a gateway client, at
     *        {@code client/operations}
     * @param serviceOperationDetailsService the operations of a service, at
     *        {@code service/operations}
     * @param clientDetailsService the gateway clients, at {@code clients}
     */
    public static void initialize(
        GatewayClientRequestRestService clientRequestService,
        GetClientOperationDetailsService clientOperationDetailsService,
        GetServiceOperationDetailsService serviceOperationDetailsService,
        GetGatewayClientDetailsRestService clientDetailsService) {
        theClientRequestService = clientRequestService;
        theClientOperationDetailsService = clientOperationDetailsService;
        theServiceOperationDetailsService = serviceOperationDetailsService;
        theClientDetailsService = clientDetailsService;
    }

    @Override
    protected RestService getRestService(String path) {
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        switch (path.substring(PREFIX.length())) {
        case "clients":
            return theClientDetailsService;
        case "client/operations":
            return theClientOperationDetailsService;
        case "service/operations":
            return theServiceOperationDetailsService;
        default:
            final GatewayClientRequestRestService requestService = theClientRequestService;
            return requestService == null || requestService.getRequestResponseHandler(path) == null ? null : requestService;
        }
    }
}
