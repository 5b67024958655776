/*
 * Applies an MQTT publish to the topic tree. If a topic exists at the name, the caller's update
 * access is checked, the payload is converted to the topic's value data type and the topic is set.
 * If no topic exists, one is created whose type is picked from the payload format, with the
 * converted payload as its initial value. Payloads become CBOR-encoded bytes, except binary, which
 * is wrapped raw. Conversion, permission and incompatible-type failures are handled inside these
 * paths and returned as failed stages.
 */
package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraints.NoTopic;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.binary.impl.BinaryImpl;
import com.dortaria.diffusion.datatype.primitive.impl.CborCodec;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

/**
 * Implementation of {@link MQTTTopicUpdateServices}.
 */
public final class MQTTTopicUpdateServicesImpl implements MQTTTopicUpdateServices {
    /**
     * Messages are logged by key, and the remaining arguments fill the message.
     */
    private static final Logger LOG = I18nLogger.getLogger(MQTTTopicUpdateServicesImpl.class);
    /**
     * Updating an existing topic needs only the update-topic path permission.
     */
    private static final ImmutableEnumSet<PathPermission> UPDATE_PERMISSIONS = ImmutableEnumSet.of(
        PathPermission.UPDATE_TOPIC
    );
    /**
     * Shared specifications for auto-created topics, one for each payload format handled.
     */
    private static final TopicSpecification BINARY_TOPIC_SPECIFICATION = new TopicSpecificationImpl(TopicType.BINARY);
    private static final TopicSpecification JSON_TOPIC_SPECIFICATION = new TopicSpecificationImpl(TopicType.JSON);
    private static final TopicSpecification STRING_TOPIC_SPECIFICATION = new TopicSpecificationImpl(TopicType.STRING);

    private final TopicServices topicServices;
    private final DataTypes dataTypes;
    private final TopicTree topicTree;
    private final Authorisation authorisation;

    /**
     * Constructor
     *
     */
    public MQTTTopicUpdateServicesImpl(
            TopicServices topicServices,
            DataTypes dataTypes,
            TopicTree topicTree,
            Authorisation authorisation) {
        this.topicServices = topicServices;
        this.dataTypes = dataTypes;
        this.topicTree = topicTree;
        this.authorisation = authorisation;
    }

    @Override
    public CompletionStage<?> applyMQTTPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload) {
        // An existing topic at the name takes the update path, which never creates a topic.
        Topic topic = topicTree.findTopic(topicName);
        if (topic != null) {
            return update(topic, payload);
        }

        // Such a topic does not exist
        CompletionStage<?> addAndSetResult = autoCreateAndSet(topicName, payloadFormat, payload);

        // Only a stage that has already failed by this point is inspected; a pending stage is
        // returned unchanged.
        CompletableFuture<?> cf = addAndSetResult.toCompletableFuture();
        if (cf.isCompletedExceptionally()) {
            // And depending on how we may be invoked, the topic may be already created by
            // the time we try to create one, so we retry
            try {
                // join wraps the failure cause in a CompletionException, which exposes it for the
                // check below.
                cf.join();
            }
            catch (CompletionException e) {
                // Retry on race conditions
                if (e.getCause() instanceof UnsatisfiedConstraintException) {
                    // A constraint failure means a topic appeared at the path before creation
                    // finished, so the retry finds it and takes the update path. Any other cause
                    // falls through and its failed stage is returned.
                    return applyMQTTPublish(topicName, payloadFormat, payload);
                }
            }
        }

        return addAndSetResult;
    }

    private CompletionStage<?> autoCreateAndSet(String path, MQTTPayloadFormat payloadFormat, byte[] payload) {
        try {
            IBytes cborPayload;
            TopicSpecification specification;

            // JSON must parse, and UTF8 becomes a string topic. Every other format, including
            // binary, creates a binary topic.
            switch (payloadFormat) {
            case JSON:
                try {
                    cborPayload = toJSON(payload);
                }
                catch (InvalidDataException e) {
                    String problem = e.getMessage();
                    LOG.warn("MQTT_PUBLISH_PAYLOAD_CONVERSION_FAILED", "JSON", path, problem);
                    // Unparseable JSON creates no topic and fails with IncompatibleTopicException.
                    return CompletableFutures.failedFuture(new IncompatibleTopicException(problem));
                }
                specification = JSON_TOPIC_SPECIFICATION;
                break;
            case UTF8:
                cborPayload = toString(payload);
                specification = STRING_TOPIC_SPECIFICATION;
                break;
            default:
                cborPayload = toBinary(payload);
                specification = BINARY_TOPIC_SPECIFICATION;
            }

            // The NoTopic constraint fails with UnsatisfiedConstraintException when the add cannot
            // proceed, which is the case the retry above handles.
            return topicServices.addTopicAsync(
                path,
                OperationType.APPLICATION,
                specification,
                NoTopic.get(),
                cborPayload);
        }
        catch (AccessDeniedException e) {
            // An access failure thrown synchronously by the add is turned into a failed stage, so
            // callers see a single failure channel.
            return CompletableFutures.failedFuture(e);
        }
    }

    private CompletionStage<?> update(Topic topic, byte[] payload) {
        AuthenticatedPrincipal caller = CurrentPrincipal.currentPrincipal();
        boolean hasUpdateAccess = authorisation.hasPathAccess(caller, UPDATE_PERMISSIONS, topic.getPath());
        // Access is refused only when both checks fail, the path permission and the topic's own
        // principal check.
        if (!hasUpdateAccess && !topic.isPrincipalAuthorised(caller)) {
            return CompletableFutures.failedFuture(new AccessDeniedException());
        }

        // Only a UniversalTopic can be set from encoded bytes here.
        if (!(topic instanceof UniversalTopic)) {
            return CompletableFutures.failedFuture(
                new IncompatibleTopicException("Can't publish MQTT payload to topic of type " + topic.getTopicType())
            );
        }

        UniversalTopic universalTopic = UniversalTopic.class.cast(topic);

        DataType<?> dataType;
        // For a time series topic, the payload is converted to the type of its event values rather
        // than to the topic type.
        if (universalTopic instanceof TimeSeriesTopic) {
            TimeSeriesTopic timeSeriesTopic = (TimeSeriesTopic) universalTopic;
            dataType = timeSeriesTopic.getValueDataType();
        }
        else {
            dataType = universalTopic.getTopicSpecification().getDataType();
        }
        IBytes bytes;
        try {
            // For example, an int64 topic given the payload "12a" makes Long.parseLong throw
            // NumberFormatException, a subclass of IllegalArgumentException. The catch below
            // handles that case and also unsupported type names.
            bytes = convertMQTTPayload(dataType, payload);
        }
        catch (InvalidDataException | IllegalArgumentException e) {
            // The guard skips building the log arguments when warnings are off.
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "MQTT_PUBLISH_PAYLOAD_CONVERSION_FAILED",
                    topic.getTopicType(),
                    topic.getPath(),
                    e.getMessage()
                );
            }
            return CompletableFutures.failedFuture(
                new IncompatibleTopicException(
                    "Failed to convert MQTT payload for topic of type " + topic.getTopicType()
                )
            );
        }
        return universalTopic.setAsync(OperationType.APPLICATION, bytes);
    }

    /**
     * Convert MQTTPayload to IBytes in CBOR format
     * <p>
     * Only simple data-types are supported here.
     */
    IBytes convertMQTTPayload(DataType<?> dataType, byte[] mqttPayload) {
        // Chosen by the type name; any other data type throws IllegalArgumentException.
        switch (dataType.getTypeName()) {
        case "binary":
            return toBinary(mqttPayload);
        case "string":
            return toString(mqttPayload);
        case "double":
            return toDouble(mqttPayload);
        case "int64":
            return toInt64(mqttPayload);
        case "json":
            return toJSON(mqttPayload);
        default:
            throw new IllegalArgumentException("Can't convert MQTT payload to " + dataType);
        }
    }

    private static BinaryImpl toBinary(byte[] mqttPayload) {
        // Binary payloads are wrapped as they are, without CBOR encoding.
        return new BinaryImpl(mqttPayload, 0, mqttPayload.length);
    }

    private static IBytes toString(byte[] mqttPayload) {
        String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        // The bytes are decoded as UTF-8, and the text is written as a CBOR string.
        return encode(out -> CborCodec.encodeString(out, s));
    }

    private static IBytes toDouble(byte[] mqttPayload) {
        String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        // The payload must be decimal text: the UTF-8 bytes of "3.5" become the CBOR double 3.5.
        double v = Double.parseDouble(s);
        return encode(out -> CborCodec.encodeDouble(out, v));
    }

    private static IBytes toInt64(byte[] mqttPayload) {
        String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        // The payload must be integer text: "42" becomes the CBOR integer 42, and "4.2" throws
        // NumberFormatException.
        long v = Long.parseLong(s);
        return encode(out -> CborCodec.encodeInteger(out, v));
    }

    private IBytes toJSON(byte[] mqttPayload) {
        String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        // The JSON text is parsed by the JSON data type, and its value is returned as bytes.
        return IBytes.toIBytes(dataTypes.json().fromJsonString(s));
    }

    private static IBytes encode(
            LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<IBytesOutputStream, IOException> encoder) {
        // The output stream is obtained for the current thread, and its contents are turned into
        // array-backed bytes on return.
        IBytesOutputStream stream = IBytesOutputStreamImpl.forThread();
        try {
            encoder.accept(stream);
        }
        catch (IOException e) {
            // An IOException is rethrown as an AssertionError, so it surfaces as an Error rather
            // than as a failed stage.
            throw new AssertionError(e);
        }
        return ArrayIBytes.toArrayIBytes(stream.toIBytes());
    }

}
