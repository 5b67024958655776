/*
 * Handles a request to add a topic and set its first value, answering with a future from the topic
 * services that carries the update stream result. The specification is first passed through the
 * removal policy services with the caller's session id, and its properties are checked. If value
 * validation is switched on, the value is also checked against the topic type's data type. Only
 * then are the add and the set made, in one call. Failures raised before that call come back as
 * failed futures instead of being thrown.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A service to add a topic and set its value to the same stream.
 *
 * The request is successful if and only if both operations can be performed.
 *
 */
public final class StreamAddAndSetTopicService
    extends AbstractService<AddAndSetTopicRequest, UpdateStreamAddTopicResponse, SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final TopicTypeToDataType typeToDataType;

    /**
     * Constructor.
     *
     * @param topicServices
     *            the topic services.
     * @param topicRemovalPolicyServices
     *            the topic removal policy services.
     * @param typeToDataType
     *            the type to data type lookup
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
    protected CompletionStage<UpdateStreamAddTopicResponse> safeOnRequest(
            SessionDescription session,
            AddAndSetTopicRequest request) {
        String path = request.getPath();
        try {
            TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(
                    path,
                    request.getTopicSpecification(),
                    session.getSessionId());
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());
            // Boolean.parseBoolean is true only for "true" in any letter case, so a missing
            // property (null) or any other text skips value validation.
            String validate = specification.getProperties().get("VALIDATE_VALUES");
            if (Boolean.parseBoolean(validate)) {
                // The data type comes from the type in the request's own specification, not from
                // the prepared one.
                DataType<?> dataType = typeToDataType.get(request.getTopicSpecification().getType());
                dataType.validate(request.getValue());
            }
            // Passing the value here makes the add and the set a single call, so neither happens
            // on its own.
            return topicServices.addTopicAndCreateUpdateStream(path, specification, request.getConstraint(), request.getValue());
        } catch (InvalidDataException | IllegalArgumentException e) {
            // Errors from value validation or the earlier steps are wrapped in a failed future, so
            // the caller always gets a stage back.
            return CompletableFuture.failedFuture(e);
        } catch (TopicAddSpecificationException e) {
            // The specification exception builds its own failed future for the API.
            return e.toApiFailedFuture();
        }
    }
}
