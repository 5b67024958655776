/*
 * Handles a request to add a topic and give it an initial value. The removal policy services first
 * prepare the specification for the path and the requesting session, and its properties are
 * checked for an add. The value is checked against the topic's data type only when VALIDATE_VALUES
 * is true. The callback is then bound to the asynchronous add, and exceptions thrown before that
 * point become callback failures.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Service for {@link AddAndSetTopicRequest}.
 */
public final class AddAndSetTopicService extends
        AbstractCommandService<AddAndSetTopicRequest, TopicControl.AddTopicResult, SessionDescription> {
    /**
     * Supplies both the property validation and the asynchronous add that the callback is bound
     * to.
     */
    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    /**
     * Maps a topic type to the data type used to check the initial value.
     */
    private final TopicTypeToDataType typeToDataType;

    /**
     * Constructor.
     *
     * @param topicServices                 the services of a topic
     * @param topicRemovalPolicyServices    the topic removal policy services
     * @param typeToDataType                the mapping of topic type to data type
     */
    public AddAndSetTopicService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        TopicTypeToDataType typeToDataType
    ) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.typeToDataType = typeToDataType;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        AddAndSetTopicRequest request,
        CommandService.ServiceCallback<TopicControl.AddTopicResult> callback
    ) {
        final String path = request.getPath();
        try {
            // The prepared specification, not the one in the request, is used for every later
            // step.
            final TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(
                    path,
                    request.getTopicSpecification(),
                    session.getSessionId()
                );

            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // A missing property or any text other than "true", ignoring case, parses as false and
            // skips value validation.
            final String validate = specification.getProperties().get("VALIDATE_VALUES");
            if (Boolean.parseBoolean(validate)) {
                validateValue(specification, request.getValue());
            }

            // Only the second element of the add result's pair reaches the callback. Failures of
            // the returned stage itself bypass the catch clauses below and go through the bound
            // stage.
            callback.bind(topicServices.addTopicAsync(
                path,
                OperationType.APPLICATION,
                specification,
                request.getConstraint(),
                request.getValue()
            ).thenApply(Pair::getSecond));
        } catch (final InvalidDataException e) {
            // Raised by validateValue when the value does not fit the data type.
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
        } catch (final TopicAddException e) {
            // The exception supplies its own error reason.
            callback.fail(e.toErrorReason(), e.getMessage());
        } catch (final IllegalArgumentException ex) {
            // This exception is reported as a communication failure, carrying its message.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, ex.getMessage());
        }
    }

    /**
     * Validate a value against the data type of the topic specification.
     *
     * @param spec the topic specification
     * @param value the value to set
     * @throws InvalidDataException if the value is not valid for the data type
     */
    private void validateValue(TopicSpecification spec, IBytes value) throws InvalidDataException {
        TopicType topicType;

        // A time series topic's value is one event, so it is checked against the event value type
        // named in the TIME_SERIES_EVENT_VALUE_TYPE property rather than against TIME_SERIES.
        if (spec.getType() == TopicType.TIME_SERIES) {
            final String eventTypeName = spec.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE");
            topicType = DataTypesImpl.toTopicType(eventTypeName);
        } else {
            topicType = spec.getType();
        }

        final DataType<?> dataType = typeToDataType.get(topicType);
        validateValue(dataType, value);
    }

    /**
     * Binds the wildcard data type to V so that validate can be called with the raw bytes.
     */
    private static <V> void validateValue(DataType<V> dataType, IBytes binaryValue) throws InvalidDataException {
        dataType.validate(binaryValue);
    }

}
