/*
 * Creates a topic, opens an update stream on it and seeds it with an initial value. safeOnRequest
 * lets the removal-policy services prepare the specification for the path and session, then
 * validates its properties. It optionally validates the value against the topic type's data type,
 * then binds the result of addTopicAndCreateUpdateStream to the callback. Each caught exception
 * becomes a callback failure with a matching reason.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;

/**
 * Request handler for streaming topic add and set.
 */
public final class StreamAddAndSetTopicService
    extends AbstractCommandService<AddAndSetTopicRequest, UpdateStreamAddTopicResponse, SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final TopicTypeToDataType typeToDataType;

    /**
     * Constructor.
     *
     * @param topicServices Topic services.
     * @param topicRemovalPolicyServices Topic removal policy services
     * @param typeToDataType Mapper from topic type to {@link DataType}.
     */
    public StreamAddAndSetTopicService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        TopicTypeToDataType typeToDataType) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.typeToDataType = typeToDataType;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        AddAndSetTopicRequest request,
        CommandService.ServiceCallback<UpdateStreamAddTopicResponse> callback) {
        final String path = request.getPath();
        try {
            final TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(
                    path,
                    request.getTopicSpecification(),
                    session.getSessionId());
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // VALIDATE_VALUES is read from the prepared specification, after properties
            // validation. Boolean.parseBoolean returns true only for "true" in any letter case, so
            // a missing property means no value validation.
            String validate = specification.getProperties().get("VALIDATE_VALUES");

            if (Boolean.parseBoolean(validate)){
                // The data type comes from the type in the request's own specification, not from
                // the prepared one.
                DataType<?> dataType = typeToDataType.get(request.getTopicSpecification().getType());
                // Validation happens before the add, so an invalid value throws
                // InvalidDataException and addTopicAndCreateUpdateStream is never called.
                dataType.validate(request.getValue());
            }

            callback.bind(topicServices.addTopicAndCreateUpdateStream(
                path,
                specification,
                request.getConstraint(),
                request.getValue()));
        }
        catch (InvalidDataException e) {
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
        }
        catch (TopicAddException e) {
            callback.fail(e.toErrorReason(), e.getMessage());
        }
        catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from any step in the try block is reported as
            // COMMUNICATION_FAILURE, with its message.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, ex.getMessage());
        }
    }
}
