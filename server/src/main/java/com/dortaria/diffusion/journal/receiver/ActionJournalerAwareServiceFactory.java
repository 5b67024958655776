package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

/**
 * Wraps a {@link com.dortaria.diffusion.command.receiver.Service} to be Journal aware.
 */
public interface ActionJournalerAwareServiceFactory<C, R, S> {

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
    Service<C, R, S> create(
            com.dortaria.diffusion.command.receiver.Service<C, R, S> delegate,
            int serviceId,
            String serviceName,
            ActionJournaler actionJournaler,
            CommandContextExtractor<C> commandContextExtractor, // Used to extract the relevant context from a command
            SessionContextExtractor<S> sessionContextExtractor); // Used to extract the relevant context from a session
}
