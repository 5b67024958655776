package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.slf4j.Logger;

/**
 * Implementation of {@link ConditionalUpdater}.
 *
 */
public class ConditionalUpdaterImpl implements ConditionalUpdater {

    private static final Logger LOG = I18nLogger.getLogger(ConditionalUpdaterImpl.class);
    private final TopicTree topicTree;
    private final ConstraintEvaluator constraintEvaluator;
    private final CborIndexCache indexCache;
    private final JSONPatcher jsonPatcher;

    /**
     * Built once and shared by every permission check.
     */
    private static final ImmutableEnumSet UPDATE_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    // Marker recognised by the permission annotations transformer.
    @SuppressWarnings("unused")
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Create new conditional updater.
     *
     * @param topicTree topic look-up
     * @param constraintEvaluator for evaluating update constraints
     * @param indexCache Cache for already pre-parsed topics
     * @param jsonPatcher for applying JSON patches to topic values
     */
    public ConditionalUpdaterImpl(
        TopicTree topicTree,
        ConstraintEvaluator constraintEvaluator,
        CborIndexCache indexCache,
        JSONPatcher jsonPatcher) {
        this.topicTree = topicTree;
        this.constraintEvaluator = constraintEvaluator;
        this.indexCache = indexCache;
        this.jsonPatcher = jsonPatcher;
    }

    @Override
    public CompletionStage<Void> set(final String path, final TopicType requiredType, final IBytes value, final
    UpdateConstraint constraint) {
        // If the lookup fails, the set is never attempted and the failed stage is returned.
        return lookupTopic(path, requiredType).thenCompose((t) -> set(t, value, constraint));
    }

    /**
     * Set a topic value, if it satisfies the constraint.
     *
     * @param topic the topic which should be set
     * @param value the value to set
     * @param constraint the {@link UpdateConstraint} of the set action
     * @return {@link CompletionStage} which completes when the operation is complete
     */
    protected final CompletionStage<Void> set(UniversalTopic topic, final IBytes value, final UpdateConstraint
        constraint) {
        // The constraint check and the write start while holding the topic's monitor, so no other
        // code synchronized on the topic runs between them. The returned stage may complete after
        // the monitor is released.
        synchronized (topic) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                return CompletableFuture.failedFuture(
                    new UnsatisfiedConstraintException(
                        "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied"));
            }
            return topic.setAsync(OperationType.APPLICATION, value);
        }
    }

    @Override
    public CompletionStage<CreateUpdateStreamResponse> createUpdateStream(
        final String path,
        final TopicType requiredType,
        final UpdateConstraint constraint) {
        return lookupTopic(path, requiredType).thenCompose((t) -> createUpdateStream(t, constraint, -1, -1));
    }

    /**
     * Create an update stream, if the constraint is satisfied.
     *
     * @param topic the topic to create the stream for
     * @param constraint the {@link UpdateConstraint} of the create operation
     * @param partitionId the partition ID
     * @param streamGeneration the stream generation for the partition
     * @return {@link CompletionStage} which completes when the stream is created
     */
    protected final CompletionStage<CreateUpdateStreamResponse> createUpdateStream(
        final UniversalTopic topic,
        final UpdateConstraint constraint,
        final int partitionId,
        final int streamGeneration) {
        // The constraint check and stream creation happen under the same topic monitor as set.
        synchronized (topic) {
            if (constraintEvaluator.isSatisfied(constraint, topic)) {
                return CompletableFuture.completedFuture(
                    new CreateUpdateStreamResponse(
                        topic.createUpdateStream(partitionId, streamGeneration),
                        isRetainsValue(topic),
                        isConflates(topic)));
            } else {
                return CompletableFuture.failedFuture(
                    new UnsatisfiedConstraintException(
                        "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied"));
            }
        }
    }

    @Override
    public CompletionStage<CreateUpdateStreamResponse> createUpdateStreamAndSet(
        final String path,
        final TopicType requiredType,
        final IBytes value,
        final UpdateConstraint constraint) {
        return lookupTopic(path, requiredType).thenCompose((t) -> createUpdateStreamAndSet(t, value, constraint, -1,
            -1));
    }

    /**
     * Create an update stream and set the topic value, if the constraint is satisfied.
     *
     * @param topic the topic to set
     * @param byteValue the value
     * @param constraint the {@link UpdateConstraint}
     * @param partitionId the partition ID
     * @param streamGeneration the stream generation
     * @return {@link CompletionStage} which completes when the stream is created and value set
     */
    protected final CompletionStage<CreateUpdateStreamResponse> createUpdateStreamAndSet(
        final UniversalTopic topic,
        final IBytes byteValue,
        final UpdateConstraint constraint,
        final int partitionId,
        final int streamGeneration) {
        synchronized (topic) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                return CompletableFuture.failedFuture(
                    new UnsatisfiedConstraintException(
                        "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied"));
            }

            // The stream is created before the value is set. If the set fails, the returned stage
            // fails although the stream already exists.
            final UpdateStreamId streamId = topic.createUpdateStream(partitionId, streamGeneration);
            return topic.internalStreamSetValue(OperationType.APPLICATION, streamId, byteValue)
                .thenApply((x) -> new CreateUpdateStreamResponse(streamId, isRetainsValue(topic), isConflates(topic)));
        }
    }

    @Override
    public CompletionStage<Integer> applyJsonPatch(
        final String path,
        final String patch,
        final UpdateConstraint constraint) {
        // Time series topics are rejected here, even with JSON events. Only JSON topics can be
        // patched.
        return lookupTopic(path, TopicType.JSON, false).thenCompose(
            (t) -> applyJsonPatch(t, patch, constraint));
    }

    /**
     * Apply the JSON patch to the topic value, if the constraint is satisfied.
     *
     * @param topic the topic to patch
     * @param patch the JSON patch
     * @param constraint the {@link UpdateConstraint}
     * @return {@link CompletionStage} which completes when the patch opertations are applied.
     */
    protected final CompletionStage<Integer> applyJsonPatch(
        final UniversalTopic topic,
        final String patch,
        final UpdateConstraint constraint) {
        final PatchOperation[] patchOperations;
        try {
            // The patch is compiled before locking, so a malformed patch fails without holding the
            // lock or checking the constraint.
            patchOperations = jsonPatcher.compilePatch(patch);
        } catch (JSONPatchException e) {
            LOG.debug("Attempted to apply invalid patch to '{}'.", topic, e);
            return CompletableFuture.failedFuture(new TopicUpdate.InvalidPatchException(e.getMessage()));
        }

        // The constraint check and the patch run while holding topic.lock().
        synchronized (topic.lock()) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                LOG.debug(
                    "Partial update for topic {} failed due to an unsatisfied update constraint.",
                    topic);
                return CompletableFuture.failedFuture(
                    new UnsatisfiedConstraintException(
                        "The constraint " + constraint + " for path " + topic.getPath() + " is not satisfied"));
            }

            return applyJsonPatch(topic, patchOperations);
        }
    }

    private CompletionStage<Integer> applyJsonPatch(
        UniversalTopic topic,
        PatchOperation[] patchOperations) {
        final IBytes value = topic.getPreCommitBinaryValue();
        // An unset topic has no value to patch and fails instead of being treated as empty.
        if (value == null) {
            LOG.debug(
                "Partial update for topic {} failed because the topic was unset.",
                topic);
            return CompletableFuture.failedFuture(
                new TopicUpdate.FailedPatchException("Cannot apply patch as topic has no value."));
        }

        final CborIndex index;
        try {
            // A clone is used because the index is later cached against the patched value.
            index = indexCache.getClone(value);
        } catch (IOException e) {
            LOG.debug(
                "Partial update for topic {} failed because the topic did not contain valid CBOR.",
                topic);
            return CompletableFuture.failedFuture(
                new TopicUpdate.FailedPatchException("Topic did not contain valid CBOR."));
        }

        final IBytes delta;
        try {
            delta = jsonPatcher.calculateDelta(value, index, patchOperations);
        } catch (JSONPatchException ex) {
            LOG.debug("Patch targeting '{}' failed : " + ex.getMessage(), topic, ex);
            // A failing operation completes the stage normally with the failed operation's value,
            // not exceptionally. Success gives -1.
            return CompletableFuture.completedFuture(ex.getFailedOperation());
        }

        return topic.applyPatchDelta(OperationType.APPLICATION, delta).thenApply((patched) -> {
            // Caches the index for the new value, so a later patch can reuse it.
            indexCache.putIfAbsent(patched, index);
            return -1;
        });
    }

    protected final CompletionStage<UniversalTopic> lookupTopic(final String path, final TopicType requiredType) {
        return lookupTopic(path, requiredType, true);
    }

    /**
     * Try to lookup the topic and return any errors as futures.
     * @param path The topic path to lookup.
     * @param requiredType The topic type as required by the implementing service.
     * @param allowTimeSeries Whether time series topics are correct.
     * @return Either the topic of the requested type or a failed future with a meaningful exception.
     */
    protected final CompletionStage<UniversalTopic> lookupTopic(
        final String path,
        final TopicType requiredType,
        final boolean allowTimeSeries) {
        final Topic topic;

        topic = topicTree.findTopic(path);
        // An unbound path fails as a future, not as a thrown exception.
        if (topic == null) {
            return CompletableFuture.failedFuture(
                new NoSuchTopicException("No topic is bound to path " + path));
        }

        // Runs before the type checks. Any exception it throws reaches the caller directly rather
        // than as a failed future.
        checkPermissions(topic);

        final TopicType actualType = topic.getTopicType();

        // For time series topics, requiredType is compared with the event type, not with
        // TIME_SERIES itself.
        if (actualType == TopicType.TIME_SERIES && allowTimeSeries) {
            TimeSeriesTopic timeSeriesTopic = (TimeSeriesTopic) topic;

            if (isTimeseriesEventType(timeSeriesTopic, requiredType)) {
                return CompletableFuture.completedFuture(timeSeriesTopic);
            } else {
                return CompletableFuture.failedFuture(
                    new IncompatibleTopicException(
                        "Operation can not be applied to topic '" + path
                            + "' because it has the event type " + DataTypesImpl
                            .toTopicType(timeSeriesTopic.getValueDataType()) + " instead of " + requiredType));
            }
        } else if (topic instanceof UniversalTopic && requiredType == actualType) {
            // The type must match exactly, and the topic must be a UniversalTopic for the cast.
            return CompletableFuture.completedFuture((UniversalTopic) topic);
        } else {
            return CompletableFuture.failedFuture(
                new IncompatibleTopicException(
                    "Operation can not be applied to topic " + path + " because it has the type "
                        + actualType + " instead of " + requiredType));
        }
    }

    private static boolean isTimeseriesEventType(TimeSeriesTopic topic, TopicType desired) {
        // Compares the enum name with the data type name, ignoring case.
        return desired.name().equalsIgnoreCase(topic.getValueDataType().getTypeName());
    }

    private static boolean isRetainsValue(final UniversalTopic topic) {
        return topic.getTopicSpecification().retainsValue();
    }

    private static boolean isConflates(final UniversalTopic topic) {
        // Any policy other than OFF counts as conflating.
        return topic.getTopicSpecification().getConflationPolicy() != InternalTopicSpecification.ConflationPolicy.OFF;
    }

    /**
     * Owners of the topic are exempt from needing UPDATE_TOPIC.
     */
    private static void checkPermissions(@PathPermissions(
        value = {PathPermission.UPDATE_TOPIC},
        unless = "isTopicOwner(topic)")
    Topic topic
    ) {
        AccessControl.check(UPDATE_TOPIC_PERMISSIONS, topic, isTopicOwner(topic));
    }

    // Lambda used to defer evaluation of topic ownership until needed.
    private static Predicate<AuthenticatedPrincipal> isTopicOwner(Topic topic) {
        // A method reference, so ownership is only evaluated if the check needs it.
        return topic::isPrincipalAuthorised;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
