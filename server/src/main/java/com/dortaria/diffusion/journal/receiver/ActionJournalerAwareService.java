package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

import java.util.Map;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Service} that journals
 * requests
 * using an {@link ActionJournaler}.
 *
 */
@ThreadSafe
public final class ActionJournalerAwareService<C, R, S> implements Service<C, R, S> {

    private static final Logger LOG = LoggerFactory.getLogger(ActionJournalerAwareService.class);

    private final com.dortaria.diffusion.command.receiver.Service<C, R, S> delegate;
    private final int serviceId;
    private final ActionJournaler actionJournaler;
    private final CommandContextExtractor<C> commandContextExtractor;
    private final SessionContextExtractor<S> sessionContextExtractor;

    /**
     * Factory method.
     *
     * @param delegate                 the delegate Service
     * @param serviceId                ID of the service being journaled
     * @param serviceName              the name of the services (as defined by the user)
     * @param actionJournaler          ActionJournaler to send the messages to
     * @param commandContextExtractor  function responsible for adding data to the journal message
     * @param sessionContextExtractor  function responsible for adding data to the journal message
     *                                 regarding the incoming request
     * @return instance of the new object
     */
    public static <C, R, S> ActionJournalerAwareService<C, R, S> create(
            com.dortaria.diffusion.command.receiver.Service<C, R, S> delegate,
            int serviceId,
            String serviceName,
            ActionJournaler actionJournaler,
            CommandContextExtractor<C> commandContextExtractor,
            SessionContextExtractor<S> sessionContextExtractor) {

        return new ActionJournalerAwareService<>(
                delegate,
                serviceId,
                serviceName,
                actionJournaler,
                commandContextExtractor,
                sessionContextExtractor);
    }

    private ActionJournalerAwareService(
            com.dortaria.diffusion.command.receiver.Service<C, R, S> delegate,
            int serviceId,
            String serviceName,
            ActionJournaler actionJournaler,
            CommandContextExtractor<C> commandContextExtractor,
            SessionContextExtractor<S> sessionContextExtractor
    ) {
        this.delegate = delegate;
        this.serviceId = serviceId;
        this.actionJournaler = actionJournaler;
        this.commandContextExtractor = commandContextExtractor;
        this.sessionContextExtractor = sessionContextExtractor;

        // serviceName is used only in this log line and is not kept by the wrapper.
        LOG.debug("Service: /{}/{} is journaling aware", serviceId, serviceName);
    }

    /**
     * The enabled check runs on every request, so switching journaling on or off affects the next
     * request. A request that passed the check is still journaled when it completes.
     */
    @Override
    public CompletionStage<R> onRequest(S session, C command) {
        // only extract the contexts when journaling is enabled
        if (actionJournaler.isJournalerAndActionJournalingEnabled(serviceId)) {
            // Both contexts are extracted before the delegate is invoked, and only when journaling
            // is enabled, so a disabled service never calls either extractor.
            Map<String, Object> commandContext = commandContextExtractor.apply(serviceId, command);
            Map<String, Object> sessionContext = sessionContextExtractor.apply(serviceId, session);

            // whenComplete returns a new stage carrying the delegate's result or exception, and
            // the entry is journaled on either outcome. If the handler throws after a successful
            // request, the caller sees that exception instead.
            return delegate.onRequest(session, command)
                    .whenComplete(new JournalingCompletionHandler<>(
                            serviceId, actionJournaler, commandContext, sessionContext));
        }
        return delegate.onRequest(session, command);
    }

    /**
     * Returns the simple class name of the delegate.
     */
    @Override
    public String toString() {
        return delegate.getClass().getSimpleName();
    }
}
