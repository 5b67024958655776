package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.rest.RequestResponseHandler;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.SimpleCommandRestService;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link Service command service} for handling gateway client
 * {@link GatewayClientDetailList details} {@link GatewayClientDetailListRequest request}
 * messages.
 */
@ThreadSafe
public final class GetGatewayClientDetailsRestService extends SimpleCommandRestService<GatewayClientDetailListRequest,
                                                                                         GatewayClientDetailList> {

    /**
     * Constructor.
     *
     * @param restClientManager the {@link RestClientManager}.
     * @param objectMapper the {@link ObjectMapper}.
     * @param delegateService the {@link Service} of {@link GatewayClientDetailList gateway client
     * detail lists} sourced from {@link GatewayClientDetailListRequest gateway client detail
     * list requests}.
     */
    public GetGatewayClientDetailsRestService(final RestClientManager restClientManager,
                                              final ObjectMapper objectMapper,
                                              final Service<GatewayClientDetailListRequest,
                                                                   GatewayClientDetailList,
                                                                   RestClient> delegateService) {
        super(restClientManager, objectMapper, delegateService);
    }

    /**
     * The path is ignored. Every request routed here gets the same singleton handler, so this
     * never returns null.
     */
    @Override
    protected RequestResponseHandler<GatewayClientDetailListRequest,
                                             GatewayClientDetailList> getRequestResponseHandler(final String path) {
        return ClientDetailsRequestResponseHandler.CLIENT_DETAILS_REQUEST_RESPONSE_HANDLER;
    }
}
