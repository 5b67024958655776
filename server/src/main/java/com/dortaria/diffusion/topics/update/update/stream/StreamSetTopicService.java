package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.topic.TopicServices;

import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} which consumes UPDATE_STREAM_SET_VALUE commands and sets a
 * whole topic's value within an already established updateStream.
 * <P>
 * The fact that this update is done in the context of a already established
 * updateStream means the update is validated server-side such that:
 * <UL>
 * <LI>The topic was valid on that updateStream.
 * <LI>The update is from the same session.
 * </UL>
 * <P>
 * Returns a future which is {@code exceptionally} and returned immediately if
 * the updateStream is invalid.
 * <P>
 * Returns a future which is {@code exceptionally} and returned immediately if
 * the updateContext corresponds to a different from the one it was created.
 * <P>
 * Returns a future which is {@code exceptionally} and returned immediately if
 * the {@code delta.getHeader()} corresponds to a different {@code DataType}
 * than the previous updates on that topic.
 * <P>
 * Returns a future which {@code completed} upon value update of the topic
 * existing under that updateStream.
 *
 */
public final class StreamSetTopicService
    extends AbstractService<UpdateStreamRequest, Void, SessionDescription> {

    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices
     *            an instance of {@link TopicServices}
     */
    public StreamSetTopicService(TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    protected CompletionStage<Void> safeOnRequest(SessionDescription session, UpdateStreamRequest request) {
        // Unlike the apply-delta service, this forwards the update to streamSetValue as a whole
        // value. Only the stream id and update are passed; the session argument is not used here.
        return topicServices.streamSetValue(request.getStreamId(), request.getUpdate()).thenAccept(result -> { });
    }
}
