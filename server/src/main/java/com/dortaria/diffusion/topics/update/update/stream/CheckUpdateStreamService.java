package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.topic.TopicServices;

import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} to check an update stream's {@code streamId} is valid.
 * <P>
 * Returns a future which is {@code exceptionally} completed if the
 * {@code streamId} is invalid.
 *
 */
public final class CheckUpdateStreamService
        extends AbstractService<UpdateStreamId, Void, SessionDescription> {

    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices
     *            an instance of {@link TopicServices}
     */
    public CheckUpdateStreamService(TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    protected CompletionStage<Void> safeOnRequest(SessionDescription session, UpdateStreamId streamId) {
        // Validity is decided entirely by TopicServices. The requesting session is not used here,
        // so this service adds no session check of its own.
        return topicServices.isUpdateStreamValid(streamId);
    }
}
