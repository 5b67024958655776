/*
 * Answers a REST request for the operations a gateway target offers, together with their details,
 * as one JSON array. After a subclass validates the HTTP request into a RequestDataHolder, one
 * request fetches the operation list, then one detail request per listed operation is sent without
 * waiting for the others. The results are gathered in list order, merged with each operation's
 * name and summary, and serialised. Subclasses choose the target, such as a client or one of its
 * services, by supplying validateRequest, createOperationsRequest and
 * createOperationDetailRequest.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.rest.CommandRestService;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.RestResponse;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link Service Rest service} for handling gateway message
 * {@link GatewayClientRequest request} messages.
 */
@ThreadSafe
public abstract class GetOperationDetailsService
    extends CommandRestService<GatewayClientRequest, GatewayResponse> {
    /**
     * Kept here because the CommandRestService constructor takes no mapper; it parses the schema
     * strings and writes the final JSON.
     */
    private final ObjectMapper objectMapper;

    /**
     * Constructor.
     *
     * @param restClientManager the {@link RestClientManager}.
     * @param objectMapper the {@link ObjectMapper}.
     * @param delegateService the {@link Service} of {@link GatewayResponse gateway responses} sourced from
     * {@link GatewayClientRequest gateway client commands}.
     */
    public GetOperationDetailsService(final RestClientManager restClientManager,
                                      final ObjectMapper objectMapper,
                                      final Service<GatewayClientRequest,
                                                         GatewayResponse,
                                                         RestClient> delegateService) {
        super(restClientManager, delegateService);
        this.objectMapper = objectMapper;
    }

    /**
     * Final so that subclasses can change only the three hooks, not the order in which requests
     * are sent and combined.
     */
    @Override
    protected final CompletableFuture<RestResponse> handleRequest(
        final HTTPRequest httpRequest,
        final RestClient restClient) throws RequestValidationException {

        // Validation runs synchronously before anything is sent, so a bad request makes this
        // method throw RequestValidationException rather than returning a failed future.
        final RequestDataHolder requestDataHolder = validateRequest(httpRequest);

        // Get operations request to let us know what operations there are
        return sendRequest(createOperationsRequest(requestDataHolder), restClient)
            .thenCompose(getOperationsResponse -> {
                // Relies on the delegate answering the operations request with a
                // GetOperationsResponse; any other response type makes this cast throw and the
                // returned future fail.
                final GetOperationsResponse operationsResponse = (GetOperationsResponse) getOperationsResponse;

                // Create a bunch of get operationDetail commands to get more details
                final List<CompletableFuture<OperationsRestResponse>> operationRestResponseCfs = new ArrayList<>();
                // For example, three listed operations cause three detail requests in flight at
                // once, four gateway requests in all.
                for (Gateway.Operation operation : operationsResponse.getOperations()) {
                    final String operationName = operation.getName();

                    final CompletableFuture<OperationsRestResponse> operationsRestResponseCf =
                        sendRequest(createOperationDetailRequest(requestDataHolder, operationName), restClient)
                            .thenApply(getOperationDetailResponse -> {
                                final GetOperationDetailResponse operationDetailResponse =
                                    (GetOperationDetailResponse) getOperationDetailResponse;

                                // A null schema is replaced by an empty string before readTree, so
                                // the mapper is never passed null.
                                final String inputSchema = operationDetailResponse.getInputSchema();
                                final String outputSchema = operationDetailResponse.getOutputSchema();
                                try {
                                    return new OperationsRestResponse(operation.getName(),
                                                                      operation.getSummary(),
                                                                      operationDetailResponse.getDescription(),
                                                                      objectMapper.readTree(
                                                                              inputSchema == null ? "" : inputSchema),
                                                                      objectMapper.readTree(outputSchema == null
                                                                                            ? "" : outputSchema));
                                } catch (JsonProcessingException ex) {
                                        // A schema that fails to parse fails this operation's
                                        // future, and through allOf below it fails the whole
                                        // response.
                                        throw new IllegalStateException(ex);
                                }
                            });

                    operationRestResponseCfs.add(operationsRestResponseCf);
                }

                // Completed by hand from allOf so that the individual results, not allOf's Void,
                // flow to the serialisation step.
                final CompletableFuture<List<OperationsRestResponse>> result = new CompletableFuture<>();
                // Check if all operationDetails have been completed
                CompletableFuture.allOf(operationRestResponseCfs.toArray(new CompletableFuture<?>[0]))
                    .whenComplete((s, ex) -> {
                        // allOf fails if any detail future fails, so one failed operation fails
                        // the whole listing and no partial list is returned.
                        if (ex != null) {
                            result.completeExceptionally(ex);
                        } else {
                            // Every future has already finished here, so join does not block, and
                            // the list follows the order of the operations response, not the order
                            // in which replies arrived. With no operations, allOf of an empty
                            // array completes at once and the result is an empty list.
                            result.complete(operationRestResponseCfs.stream()
                                                                    .map(CompletableFuture::join)
                                                                    .collect(Collectors.toList()));
                        }
                    });

                return result;
            })
            .thenApply(operationsRestResponses -> {
                try {
                    // The whole list becomes a single JSON array string in a valid response; a
                    // serialisation failure becomes IllegalStateException and fails the future.
                    return new RestResponse
                        .ValidRestResponse(objectMapper.writeValueAsString(operationsRestResponses));
                } catch (JsonProcessingException ex) {
                    throw new IllegalStateException(ex);
                }
            });
    }

    /**
     * Called exactly once per request, first; its holder is handed unchanged to both request
     * factories below.
     */
    protected abstract RequestDataHolder validateRequest(HTTPRequest httpRequest) throws RequestValidationException;

    /**
     * Called once per request, after validation succeeds.
     */
    protected abstract GatewayClientRequest createOperationsRequest(final RequestDataHolder requestDataHolder);

    /**
     * Called once for each operation name in the operations response.
     */
    protected abstract GatewayClientRequest createOperationDetailRequest(final RequestDataHolder requestDataHolder,
                                                                         final String operationName);

    /**
     * Implementation for storing data in the request for later use.
     */
    protected interface RequestDataHolder {

        /**
         * Only the session id is common to all variants; implementations may carry more, which
         * they must read back by casting the holder.
         */
        InternalSessionId getInternalSessionId();
    }
}
