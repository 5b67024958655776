/*
 * Handles a request to add a topic with an initial value. It merges the requested specification
 * with removal policies for the requesting session, checks the resulting properties, optionally
 * validates the value against the topic's data type, and then adds the topic asynchronously.
 * Exceptions from preparation and validation are converted into failed stages instead of being
 * thrown, so the caller always gets a CompletionStage.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Service for add and set topic requests.
 *
 */
public final class AddAndSetTopicService
    extends AbstractService<AddAndSetTopicRequest, TopicControl.AddTopicResult, SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final TopicTypeToDataType typeToDataType;

    /**
     * Construct an AddAndSetTopicService.
     * @param topicServices Topic services used to add topics.
     * @param topicRemovalPolicyServices Policy services used to merge new topics with removal policies.
     * @param typeToDataType Validate and set value against a data type.
     */
    @SuppressWarnings("WeakerAccess")
    public AddAndSetTopicService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        TopicTypeToDataType typeToDataType) {

        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.typeToDataType = typeToDataType;
    }

    @Override
    protected CompletionStage<TopicControl.AddTopicResult> safeOnRequest(
        SessionDescription session, final AddAndSetTopicRequest request) {

        final String path = request.getPath();
        try {

            // Later checks read the prepared specification returned here, not the raw one from the
            // request.
            TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(path, request.getTopicSpecification(), session
                    .getSessionId());

            // throws IllegalArgumentException
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // Boolean.parseBoolean gives false for null or any text other than "true" in any case,
            // so a missing property or a value such as "yes" skips value validation, while "TRUE"
            // enables it.
            String validate = specification.getProperties().get("VALIDATE_VALUES");

            if (Boolean.parseBoolean(validate)) {
                validateValue(specification, request.getValue());
            }

            // The constraint and initial value go to addTopicAsync, and thenApply keeps only the
            // second element of the pair it completes with.
            return topicServices
                .addTopicAsync(path, OperationType.APPLICATION, specification, request.getConstraint(),
                    request.getValue()).thenApply(Pair::getSecond);

        } catch (TopicAddSpecificationException e) {
            // This exception builds its own failed future, so it is caught before the generic
            // handler below.
            return e.toApiFailedFuture();
        } catch (IllegalArgumentException | InvalidDataException e) {
            // IllegalArgumentException from the property check and InvalidDataException from
            // validateValue both fail the stage with the original exception.
            return CompletableFuture.failedStage(e);
        }
    }

    /**
     * Validate a value for a topic specification.
     *
     * @param spec topic to validate the value against
     * @param value to validate
     * @throws InvalidDataException if the value is not valid for the specified topic specification
     */
    private void validateValue(TopicSpecification spec, IBytes value) throws InvalidDataException {
        TopicType topicType;
        // A time series topic's value is checked against its event type, which is named by the
        // TIME_SERIES_EVENT_VALUE_TYPE property and mapped to a topic type, rather than against
        // TIME_SERIES itself.
        if (spec.getType() == TopicType.TIME_SERIES) {
            final String eventTypeName = spec
                .getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE");
            topicType = DataTypesImpl.toTopicType(eventTypeName);
        } else {
            topicType = spec.getType();
        }

        // The resolved topic type is mapped to the DataType that performs the byte-level check.
        final DataType<?> dataType = typeToDataType.get(topicType);

        validateValue(dataType, value);
    }

    /**
     * The generic helper binds the wildcard DataType<?> to a type variable so validate can be
     * called on it; an invalid value raises InvalidDataException, which reaches the catch in
     * safeOnRequest.
     */
    private static <V> void validateValue(final DataType<V> dataType, IBytes binaryValue) throws
        InvalidDataException {
        dataType.validate(binaryValue);
    }
}
