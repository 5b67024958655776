package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} which consumes CREATE_UPDATE_STREAM_AND_SET commands.
 * <P>
 * Creates an update stream for a topic and sets the topic's value in a single
 * request.
 * <P>
 * Returns a future which yields a {@link CreateUpdateStreamResponse}.
 *
 */
public final class CreateUpdateStreamAndSetService
        extends AbstractService<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse, SessionDescription> {

    private final ConditionalUpdater updater;

    /**
     * Constructor.
     *
     * @param updater
     *            a conditional updater
     */
    public CreateUpdateStreamAndSetService(ConditionalUpdater updater) {

        this.updater = updater;
    }

    @Override
    protected CompletionStage<CreateUpdateStreamResponse> safeOnRequest(
            SessionDescription session,
            CreateUpdateStreamAndSetRequest request) {

        // Path, type, value and constraint go to the updater in one call, so stream creation and
        // the set are requested together. The requesting session is not passed to the updater.
        return updater.createUpdateStreamAndSet(
                request.getPath(),
                request.getTopicType(),
                request.getValue(),
                request.getConstraint());
    }
}
