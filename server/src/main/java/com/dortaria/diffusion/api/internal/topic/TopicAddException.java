package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

import java.util.concurrent.CompletableFuture;

/**
 * Reports why a topic could not be added. Each kind of failure has its own subclass, which gives
 * the error reason by which the failure is reported to clients.
 */
public abstract class TopicAddException extends DiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    protected TopicAddException(String message) {
        super(message);
    }

    /**
     * @return the error reason by which the failure is reported to clients
     */
    public abstract ErrorReason toErrorReason();

    /**
     * Returns the exception by which the public API reports this failure.
     *
     * @return the exception for the error reason, with this exception's message
     */
    protected Exception toApiException() {
        return ErrorReasonException.toApiException(toErrorReason(), getMessage());
    }

    /**
     * Returns a future that has failed with the exception by which the public API reports this
     * failure.
     *
     * @param <T> the type of the future's value
     * @return the failed future
     */
    public final <T> CompletableFuture<T> toApiFailedFuture() {
        return CompletableFuture.failedFuture(toApiException());
    }
}
