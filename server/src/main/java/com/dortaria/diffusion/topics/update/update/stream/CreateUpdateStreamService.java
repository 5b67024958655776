package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} to convert a topic and constraints into an update stream.
 * <P>
 * For use in conjunction with subsequent updates.
 *
 */
public final class CreateUpdateStreamService
    extends AbstractService<CreateUpdateStreamRequest, CreateUpdateStreamResponse, SessionDescription> {

    private final ConditionalUpdater conditionalUpdater;

    /**
     * Constructor.
     *
     * @param conditionalUpdater an {@link ConditionalUpdater} implementation
     */
    public CreateUpdateStreamService(ConditionalUpdater conditionalUpdater) {
        this.conditionalUpdater = conditionalUpdater;
    }

    @Override
    protected CompletionStage<CreateUpdateStreamResponse> safeOnRequest(
            SessionDescription session,
            CreateUpdateStreamRequest request) {

        // This is the same as the create-and-set service but with no value, so only the stream is
        // created. The requesting session is not passed to the updater.
        return conditionalUpdater.createUpdateStream(
                request.getPath(),
                request.getTopicType(),
                request.getConstraint());
    }

}
