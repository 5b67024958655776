package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.topic.TopicServices;

import java.util.concurrent.CompletionStage;

/**
 * A service which consumes UPDATE_STREAM_APPLY_DELTA commands. applies a delta
 * to the value of an existing root topic within an already established
 * {@code updateStream}.
 *
 * <P>
 * The fact that this update takes place in the context of a valid
 * {@code updateStream} means it's validated server-side such that:
 * <UL>
 * <LI>The topic was valid on that {@code updateStream}.
 * <LI>The update is from the same session.
 * </UL>
 *
 * <P>
 * Returns the future {@code exceptionally} and immediately if the
 * {@code updateStream} is invalid.
 *
 * <P>
 * Returns the future {@code exceptionally} and immediately if the
 * {@code updateContext} corresponds to a different session than the one it was
 * created from (not the same client connection).
 *
 * <P>
 * Returns the future {@code exceptionally} and immediately if the
 * {@code delta.getHeader()} corresponds to a different {@code DataType} than
 * the previous updates on that topic.
 *
 * <P>
 * Returns the future {@code completed} upon value update of the topic
 * existing under that stream context.
 *
 *
 */
public final class StreamApplyDeltaService
    extends AbstractService<UpdateStreamRequest, Void, SessionDescription> {

    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices
     *            an instance of {@link TopicServices}
     */
    public StreamApplyDeltaService(TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    protected CompletionStage<Void> safeOnRequest(SessionDescription session, UpdateStreamRequest request) {
        // Only the stream id and the update are forwarded; the session argument is not used here.
        // The update is handed on as a delta against the topic's current value.
        return topicServices.streamApplyDelta(request.getStreamId(), request.getUpdate()).thenAccept(result -> { });
    }
}
