/*
 * Creates a topic and opens an update stream on it without an initial value. safeOnRequest has the
 * removal-policy services prepare the specification for the path and requesting session, then
 * validates its properties. It binds the result of addTopicAndCreateUpdateStream to the callback,
 * passing null where the add-and-set service passes the request's value.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;

/**
 * Request handler for streaming topic add.
 */
public final class StreamAddTopicService
    extends AbstractCommandService<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse, SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;

    /**
     * Constructor.
     *
     * @param topicServices Topic services.
     * @param topicRemovalPolicyServices Topic removal policy services.
     */
    public StreamAddTopicService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        UpdateStreamAddTopicRequest request,
        CommandService.ServiceCallback<UpdateStreamAddTopicResponse> callback) {
        final String path = request.getPath();
        try {
            // The prepared specification, not the one in the request, is the one that is validated
            // and used to add the topic.
            final TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(
                    path,
                    request.getTopicSpecification(),
                    session.getSessionId());
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());
            callback.bind(topicServices.addTopicAndCreateUpdateStream(
                path,
                specification,
                request.getConstraint(),
                null));
        }
        catch (TopicAddException e) {
            // Add failures carry their own error reason, which is passed straight to the callback.
            callback.fail(e.toErrorReason(), e.getMessage());
        }
        catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from any step in the try block becomes
            // COMMUNICATION_FAILURE. No value is validated here, so there is no
            // InvalidDataException case.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, ex.getMessage());
        }
    }
}
