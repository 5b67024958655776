package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;

import java.util.concurrent.CompletionStage;

/**
 * Service for set topic requests.
 *
 */
public final class SetTopicService
    extends AbstractService<SetTopicRequest, Void, SessionDescription> {
    private final ConditionalUpdater updater;

    /**
     * Constructs a service which delegates its requests to a {@link ConditionalUpdater}.
     * @param updater Conditional updater functionality.
     */
    public SetTopicService(ConditionalUpdater updater) {
        this.updater = updater;
    }

    @Override
    protected CompletionStage<Void> safeOnRequest(
        SessionDescription session, final SetTopicRequest command) {

        // The lookup fails with IncompatibleTopicException unless the topic's type, or a time
        // series topic's event type, matches the command's type.
        return updater.set(
            command.getPath(),
            command.getTopicType(),
            command.getValue(),
            command.getConstraint());
    }
}
