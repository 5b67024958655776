package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Service service} that handles {@link AccessDeniedException}
 * thrown by the delegated service.
 *
 *
 */
final class HandleAccessDenied<C, R, S extends AuthenticatedPrincipal> implements Service<C, R, S> {

    private static final Logger LOG = LoggerFactory.getLogger(HandleAccessDenied.class);

    /**
     * The delegate service.
     */
    private final Service<C, R, S> delegate;

    /**
     * Factory method.
     *
     * @param service The delegate service
     *
     * @param <C> the type of the request
     * @param <R> the type of the response
     * @param <S> the type of the session
     *
     * @return the service
     */
    static <C, R, S extends AuthenticatedPrincipal> HandleAccessDenied<C, R, S> create(
        final Service<C, R, S> service) {

        return new HandleAccessDenied<>(service);
    }

    /**
     * Constructor.
     *
     * @param service The delegate service
     */
    private HandleAccessDenied(Service<C, R, S> service) {
        // A null delegate is rejected at construction rather than on the first request.
        this.delegate = Objects.requireNonNull(service, "Delegate service cannot be null");
    }

    @Override
    public CompletionStage<R> onRequest(S session, C command) {
        // Only an AccessDeniedException thrown synchronously is caught. A stage that later fails
        // with one is returned unchanged.
        try {
            return delegate.onRequest(session, command);
        }
        catch (AccessDeniedException e) {
            LOG.trace("Access denied to {} {}", session, command, e);
            // The returned failure is a new exception carrying only the message. The original
            // exception and its stack trace are kept only in the trace log.
            return CompletableFuture.failedFuture(new AccessDeniedException(e.getMessage()));
        }
    }

    @Override
    public String toString() {
        // The wrapper prints as its delegate.
        return delegate.toString();
    }
}
