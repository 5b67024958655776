package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} that answers through a {@link ServiceCallback} rather than a returned stage.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the type of the session that sends the request
 */
public interface CommandService<C, R, S> extends Service<C, R, S> {

    /**
     * Handles a request.
     *
     * @param session the session that sent the request
     * @param request the request
     * @param callback receives the response or the failure
     */
    void onRequest(S session, C request, ServiceCallback<R> callback);

    /**
     * Handles a request through {@link #onRequest(Object, Object, ServiceCallback)}. A failure
     * reported to the callback fails the stage with an {@link ErrorReasonException}.
     */
    @Override
    default CompletionStage<R> onRequest(S session, C request) {
        final CompletableFuture<R> result = new CompletableFuture<>();
        onRequest(session, request, new ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                result.complete(response);
            }

            @Override
            public void fail(ErrorReason reason, String description) {
                result.completeExceptionally(new ErrorReasonException(reason, description));
            }
        });
        return result;
    }

    /**
     * Receives the outcome of a request.
     *
     * @param <R> the response type
     */
    interface ServiceCallback<R> {

        /**
         * Answers the request.
         *
         * @param response the response
         */
        void respond(R response);

        /**
         * Fails the request.
         *
         * @param reason the reason
         * @param description the description of the failure
         */
        void fail(ErrorReason reason, String description);

        /**
         * Answers the request with the outcome of a stage: its value is the response, and its
         * failure fails the request with the failure's reason.
         *
         * @param stage the stage
         */
        default void bind(CompletionStage<? extends R> stage) {
            stage.whenComplete((response, failure) -> {
                if (failure == null) {
                    respond(response);
                }
                else {
                    final Throwable cause =
                        failure instanceof CompletionException && failure.getCause() != null ?
                            failure.getCause() : failure;
                    fail(ErrorReasonException.serviceExceptionToErrorReason(cause), cause.getMessage());
                }
            });
        }
    }
}
