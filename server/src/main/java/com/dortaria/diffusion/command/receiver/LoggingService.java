package com.dortaria.diffusion.command.receiver;

import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.Immutable;

/**
 * A {@link Service} that logs each request to its delegate, and its outcome, at debug level.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the session type
 */
@Immutable
public final class LoggingService<C, R, S> implements Service<C, R, S> {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingService.class);

    private final Service<C, R, S> delegate;

    private LoggingService(Service<C, R, S> delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps a service.
     *
     * @param service the delegate
     * @param <C> the request type
     * @param <R> the response type
     * @param <S> the session type
     * @return the logging wrapper
     */
    public static <C, R, S> Service<C, R, S> create(Service<C, R, S> service) {
        return new LoggingService<>(service);
    }

    /**
     * Returns the delegate's stage itself, so that a caller can still recognise its type.
     */
    @Override
    public CompletionStage<R> onRequest(S session, C request) {
        LOG.debug("{} received {} from {}", delegate, request, session);
        final CompletionStage<R> result = delegate.onRequest(session, request);
        result.whenComplete((response, failure) -> {
            if (failure == null) {
                LOG.debug("{} answered {} with {}", delegate, request, response);
            }
            else {
                LOG.debug("{} failed {}", delegate, request, failure);
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
