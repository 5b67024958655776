/*
 * A single raw ServiceReference, handed out for any command and response type, whose sends always
 * fail with a CLUSTER_ROUTING ErrorReasonException.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ServiceReference;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * Provides a considered level of support for disconnected routing service.
 *
 */
@Immutable
final class DisconnectedServiceReference implements ServiceReference {
    /**
     * One instance serves every C and R through the unchecked cast; it never produces a value,
     * because every future it returns completes exceptionally.
     */
    private static final ServiceReference DISCONNECTED_SERVICE_REFERENCE = new DisconnectedServiceReference();

    private static final ErrorReasonException REASON = new ErrorReasonException(ErrorReason.CLUSTER_ROUTING);
    private static final CompletableFuture<Object> FUTURE = new CompletableFuture<>();

    static {
        FUTURE.completeExceptionally(REASON);
    }

    @SuppressWarnings("unchecked")
    public static <C, R> ServiceReference<C, R> disconnectedServiceReference() {
        return DISCONNECTED_SERVICE_REFERENCE;
    }

    /**
     * Private, so the only instance is the shared static one.
     */
    private DisconnectedServiceReference() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompletableFuture sendCommand(Object request) {
        return FUTURE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public CompletableFuture sendCommand(Object request, UnaryOperator exceptionTranslation) {
        CompletableFuture future = new CompletableFuture();
        // The translation is applied to the shared REASON on each call, and the result is cast to
        // Throwable.
        future.completeExceptionally((Throwable) exceptionTranslation.apply(REASON));
        return future;
    }
}
