/*
 * Handles a request to add a topic from a specification and get back a future for a new update
 * stream on it, without setting a value. The specification is adjusted by the removal policy
 * services for the caller's session, and its properties are checked before the topic is added.
 * Errors from these steps come back as failed futures instead of being thrown.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Adds a topic to the server using a {@code topicSpecification}, also returns a
 * new valid {@code updateStreamID}.
 *
 * <P>
 * Returns a future with UpdateStreamId.
 *
 * @see StreamApplyDeltaService
 * @see StreamSetTopicService
 * @see CheckUpdateStreamService
 */
public final class StreamAddTopicService extends
    AbstractService<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse, SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;

    /**
     * Constructor.
     *
     * @param topicServices
     *            topic services
     * @param topicRemovalPolicyServices
     *            topic removal policy services
     */
    public StreamAddTopicService(
            TopicServices topicServices,
            TopicRemovalPolicyServices topicRemovalPolicyServices) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
    }

    @Override
    protected CompletionStage<UpdateStreamAddTopicResponse> safeOnRequest(
            SessionDescription session,
            UpdateStreamAddTopicRequest updateStreamAddTopicRequest) {

        String path = updateStreamAddTopicRequest.getPath();

        try {
            // The session id goes with the specification, so the prepared specification can depend
            // on who is adding the topic.
            TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(
                        path,
                        updateStreamAddTopicRequest.getTopicSpecification(),
                        session.getSessionId());

            // The properties of the prepared specification are checked, not those of the raw
            // request.
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // A null value means the topic is added and the stream is created with no initial
            // value, unlike the add-and-set service.
            return topicServices.addTopicAndCreateUpdateStream(
                path,
                specification,
                updateStreamAddTopicRequest.getConstraint(),
                null);

        } catch (TopicAddSpecificationException e) {
            // The exception turns itself into the API-facing failed future.
            return e.toApiFailedFuture();
        } catch (IllegalArgumentException e) {
            // An invalid argument is returned as a failed future, so the caller always gets a
            // stage back.
            return CompletableFuture.failedFuture(e);
        }
    }
}
