package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that logs each request to its delegate, and its outcome, at debug
 * level.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the session type
 */
@Immutable
public final class LoggingCommandService<C, R, S> implements CommandService<C, R, S> {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingCommandService.class);

    private final CommandService<C, R, S> delegate;

    private LoggingCommandService(CommandService<C, R, S> delegate) {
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
    public static <C, R, S> CommandService<C, R, S> create(CommandService<C, R, S> service) {
        return new LoggingCommandService<>(service);
    }

    @Override
    public void onRequest(S session, C request, ServiceCallback<R> callback) {
        LOG.debug("{} received {} from {}", delegate, request, session);
        delegate.onRequest(session, request, new ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                LOG.debug("{} answered {} with {}", delegate, request, response);
                callback.respond(response);
            }

            @Override
            public void fail(ErrorReason reason, String description) {
                LOG.debug("{} failed {}: {} {}", delegate, request, reason, description);
                callback.fail(reason, description);
            }
        });
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
