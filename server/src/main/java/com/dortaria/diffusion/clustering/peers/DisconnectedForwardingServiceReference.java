/*
 * A forwarding-service reference that fails every send with one shared ClusterRoutingException and
 * never reaches a peer.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * Provides a considered level of support for disconnected forwarding service.
 *
 */
@Immutable
final class DisconnectedForwardingServiceReference implements ServiceReference<ForwardedCommandRequest, IBytes> {

    /**
     * Created once and given a single synthetic frame, so the exception does not carry the stack
     * from class initialisation.
     */
    private static final ClusterRoutingException EXCEPTION = new ClusterRoutingException(
        "Failed to route request to disconnected peer. Check cluster health if this problem persists.");
    /**
     * Failed once in the static block and returned to every send that has no translation.
     */
    private static final CompletableFuture<IBytes> FUTURE = new CompletableFuture<>();

    static {
        EXCEPTION.setStackTrace(new StackTraceElement[]{
            new StackTraceElement("DisconnectedForwardingServiceReference", "sendCommand", null, -1)
        });
        FUTURE.completeExceptionally(EXCEPTION);
    }

    @Override
    public CompletableFuture<IBytes> sendCommand(ForwardedCommandRequest request) {
        return FUTURE;
    }

    @Override
    public CompletableFuture<IBytes> sendCommand(
        ForwardedCommandRequest request,
        UnaryOperator<Throwable> exceptionTranslation) {
        // A fresh future is made on each call because the translated throwable can differ from
        // call to call.
        final CompletableFuture<IBytes> future = new CompletableFuture<>();
        future.completeExceptionally(exceptionTranslation.apply(EXCEPTION));
        return future;
    }
}
