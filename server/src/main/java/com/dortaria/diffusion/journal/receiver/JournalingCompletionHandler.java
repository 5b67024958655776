/*
 * Records the outcome of one service request in the action journal when its CompletionStage
 * finishes. ActionJournalerAwareService creates one handler per request, with the command and
 * session contexts extracted before the delegate ran. It attaches the handler through
 * whenComplete, and accept then journals either an error context or null.
 */
package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Logic that journals requests and responses depending on their success or failure/exception.
 */
@ThreadSafe
class JournalingCompletionHandler<R> implements BiConsumer<R, Throwable> {

    private final int serviceId;
    private final ActionJournaler actionJournaler;
    private final Map<String, Object> commandContext;
    private final Map<String, Object> sessionContext;

    JournalingCompletionHandler(
            int serviceId,
            ActionJournaler actionJournaler,
            Map<String, Object> commandContext,
            Map<String, Object> sessionContext) {
        this.serviceId = serviceId;
        this.actionJournaler = actionJournaler;
        this.commandContext = commandContext;
        this.sessionContext = sessionContext;
    }

    @Override
    public void accept(R result, Throwable e) {
        // A non-null Throwable means the request failed. The entry then carries the reason mapped
        // from the exception and its message, which may be null.
        if (e != null) {
            Map<String, Object> errorContext = new HashMap<>();
            errorContext.put("reason", ErrorReasonException.serviceExceptionToErrorReason(e));
            errorContext.put("description", e.getMessage());

            actionJournaler.journal(
                    serviceId,
                    sessionContext,
                    commandContext,
                    errorContext);
        }
        else {
            // A null fourth argument marks success. The result value itself is never journaled.
            actionJournaler.journal(
                    serviceId,
                    sessionContext,
                    commandContext,
                    null);
        }
    }
}
