package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * A {@link CommandService} whose handler may throw: an exception thrown by
 * {@link #safeOnRequest} fails the request.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the session type
 */
public abstract class AbstractCommandService<C, R, S> implements CommandService<C, R, S> {

    @Override
    public final void onRequest(S session, C request, ServiceCallback<R> callback) {
        try {
            safeOnRequest(session, request, callback);
        }
        catch (RuntimeException e) {
            callback.fail(ErrorReasonException.serviceExceptionToErrorReason(e), e.getMessage());
        }
    }

    /**
     * Handles a request.
     *
     * @param session the session that sent the request
     * @param request the request
     * @param callback receives the response or the failure
     */
    protected abstract void safeOnRequest(S session, C request, ServiceCallback<R> callback);

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
