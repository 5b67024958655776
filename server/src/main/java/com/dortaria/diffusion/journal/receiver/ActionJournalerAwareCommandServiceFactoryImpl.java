/*
 * Wraps a command Service so its requests get journaled, by passing every argument unchanged to
 * ActionJournalerAwareService.create. The returned wrapper forwards each request to the delegate.
 * When action journaling is enabled for the service ID, it also records the outcome.
 */
package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

/**
 * A {@link com.dortaria.diffusion.command.receiver.Service},
 * which journals actions (as opposed to topic data)
 * implementation of {@link ActionJournalerAwareServiceFactory}.
 */
public class ActionJournalerAwareCommandServiceFactoryImpl<C, R, S>
        implements ActionJournalerAwareServiceFactory<C, R, S> {

    @Override
    public Service<C, R, S> create(
            Service<C, R, S> delegate,
            int serviceId,
            String serviceName,
            ActionJournaler actionJournaler,
            CommandContextExtractor<C> commandContextExtractor,
            SessionContextExtractor<S> sessionContextExtractor
    ) {

        // serviceName is not stored by the wrapper. It is only written to the debug log when the
        // wrapper is built.
        return ActionJournalerAwareService.create(
                delegate,
                serviceId,
                serviceName,
                actionJournaler,
                commandContextExtractor,
                sessionContextExtractor
        );
    }

}
