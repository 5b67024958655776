/*
 * Decorates another command service so that an AccessDeniedException thrown while the delegate
 * handles a request is reported through the request's callback instead of escaping to the caller.
 * Requests pass straight to the delegate. Only that exception type, thrown synchronously from the
 * delegate's onRequest, is caught; any other exception still propagates.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CommandService} that handles {@link AccessDeniedException} and converts them to
 * {@link CommandService.ServiceCallback#fail(ErrorReason, String)} callbacks.
 *
 * @param <C> the command type
 * @param <R> the response type
 * @param <S> the session type
 */
final class HandleAccessDenied<C, R, S extends AuthenticatedPrincipal> implements CommandService<C, R, S> {
    private static final Logger LOG = LoggerFactory.getLogger(HandleAccessDenied.class);
    private final CommandService<C, R, S> delegate;

    static <C, R, S extends AuthenticatedPrincipal> HandleAccessDenied<C, R, S> create(
            CommandService<C, R, S> delegate) {
        return new HandleAccessDenied<>(delegate);
    }

    private HandleAccessDenied(CommandService<C, R, S> delegate) {
        // The delegate is required because every request and every toString call is forwarded to
        // it.
        this.delegate = Objects.requireNonNull(delegate, "Delegate service cannot be null");
    }

    @Override
    public void onRequest(S session, C command, CommandService.ServiceCallback<R> callback) {
        try {
            delegate.onRequest(session, command, callback);
        } catch (AccessDeniedException e) {
            LOG.trace("Access denied to {} {}", session, command, e);
            // Completes the callback with the ACCESS_DENIED reason and the exception's message as
            // detail; the trace log above keeps the stack trace.
            callback.fail(ErrorReason.ACCESS_DENIED, e.getMessage());
        }
    }

    @Override
    public String toString() {
        // Uses the delegate's description, so logs and routing failure messages that print this
        // wrapper name the wrapped service.
        return delegate.toString();
    }
}
