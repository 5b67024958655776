package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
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
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.slf4j.Logger;

/**
 * Performs conditional topic updates.
 */
public class ConditionalUpdaterImpl implements ConditionalUpdater {

    private static final Logger LOG = I18nLogger.getLogger(ConditionalUpdaterImpl.class);

    private final TopicTree topicTree;
    private final ConstraintEvaluator constraintEvaluator;
    private final CborIndexCache indexCache;
    private final JSONPatcher jsonPatcher;

    /**
     * Constructor.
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
    public void set(
            String path,
            TopicType requiredType,
            IBytes value,
            UpdateConstraint constraint,
            CommandService.ServiceCallback<Void> callback) {

        // When lookupTopic returns null it has already failed the callback, so nothing more is
        // done here.
        final UniversalTopic topic = lookupTopic(path, requiredType, callback);
        if (topic != null) {
            set(topic, value, constraint, callback);
        }
    }

    /**
     * Sets value.
     *
     * @param topic      the topic
     * @param value      the value
     * @param constraint the update constraint
     * @param callback the callback for response
     */
    protected final void set(
            UniversalTopic topic,
            IBytes value,
            UpdateConstraint constraint,
            CommandService.ServiceCallback<Void> callback) {
        // The stage's result is mapped to null so it fits the Void callback.
        callback.bind(
            setAsync(topic, value, constraint)
                .thenApply(x -> null)
        );
    }

    private CompletionStage<?> setAsync(
            UniversalTopic topic,
            IBytes value,
            UpdateConstraint constraint) {

        // The constraint check and the write share one block on the topic's monitor, so another
        // caller synchronising on the same topic cannot change it between them. If the constraint
        // is unmet, the failed future is returned and no write is attempted.
        synchronized (topic) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                return CompletableFutures.failedFuture(new UnsatisfiedConstraintException(
                    "The constraint " + constraint +
                    " for path " + topic.getPath() +
                    " is not satisfied"));
            }

            return topic.setAsync(value);
        }
    }

    @Override
    public void createUpdateStream(
            String path,
            TopicType requiredType,
            UpdateConstraint constraint,
            CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {

        final UniversalTopic topic = lookupTopic(path, requiredType, callback);
        if (topic != null) {
            // Calls made by path pass -1 for both partition and generation. The protected
            // overloads let callers supply explicit values.
            createUpdateStream(topic, constraint, callback, -1, -1);
        }
    }

    /**
     * Creates an update stream.
     *
     * @param topic the topic
     * @param constraint the update constraint required by the stream
     * @param callback the callback for response
     */
    protected final void createUpdateStream(
            UniversalTopic topic,
            UpdateConstraint constraint,
            CommandService.ServiceCallback<CreateUpdateStreamResponse> callback,
            int partition,
            int generation) {
        synchronized (topic) {
            // Stream creation is synchronous, so the callback is answered directly inside the lock
            // instead of being bound to a future.
            if (constraintEvaluator.isSatisfied(constraint, topic)) {
                callback.respond(
                    new CreateUpdateStreamResponse(
                        topic.createUpdateStream(partition, generation),
                        isRetainsValue(topic),
                        isConflates(topic)));
            } else {
                callback.fail(
                    ErrorReasonException.UNSATISFIED_CONSTRAINT,
                    "The constraint " + constraint
                        + " for path " + topic.getPath()
                        + " is not satisfied"
                );
            }
        }
    }

    @Override
    public void createUpdateStreamAndSet(
            String path,
            TopicType requiredType,
            IBytes value,
            UpdateConstraint constraint,
            CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {

        final UniversalTopic topic = lookupTopic(path, requiredType, callback);
        if (topic != null) {
            createUpdateStreamAndSet(topic, value, constraint, -1, -1, callback);
        }
    }

    /**
     * Creates an update stream and updates it with an initial value.
     *
     * @param topic the topic
     * @param byteValue the initial value
     * @param constraint the update constraint required by the stream
     * @param callback the callback for response
     */
    protected final void createUpdateStreamAndSet(
            UniversalTopic topic,
            IBytes byteValue,
            UpdateConstraint constraint,
            int partitionId,
            int streamGeneration,
            CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {

        callback.bind(
            createUpdateStreamAndSetAsync(topic, byteValue, constraint, partitionId, streamGeneration)
        );
    }

    private CompletionStage<CreateUpdateStreamResponse> createUpdateStreamAndSetAsync(
            UniversalTopic topic,
            IBytes byteValue,
            UpdateConstraint constraint,
            int partitionId,
            int streamGeneration) {

        // The stream is created and its initial value set in the same locked block as the
        // constraint check. The response is only built after the set completes, so a failed set
        // means the caller gets no stream id.
        synchronized (topic) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                return CompletableFutures.failedFuture(new UnsatisfiedConstraintException(
                    "The constraint " + constraint +
                    " for path " + topic.getPath() +
                    " is not satisfied"));
            }

            final UpdateStreamId streamId = topic.createUpdateStream(partitionId, streamGeneration);
            return topic.internalStreamSetValue(OperationType.APPLICATION, streamId, byteValue)
                .thenApply(x -> new CreateUpdateStreamResponse(
                    streamId,
                    isRetainsValue(topic),
                    isConflates(topic)));
        }
    }

    @Override
    public void applyJsonPatch(
            String path,
            String patch,
            UpdateConstraint constraint,
            CommandService.ServiceCallback<Integer> callback) {

        // Passing false rejects time series topics even when their event type is JSON. Patching
        // needs a plain JSON topic.
        final UniversalTopic topic = lookupTopic(path, TopicType.JSON, false, callback);
        if (topic != null) {
            applyJsonPatch(topic, patch, constraint, callback);
        }
    }

    /**
     * Applies a JSON patch.
     *
     * @param topic the topic
     * @param patch the patch to apply
     * @param constraint the update constraint
     * @param callback the callback for response
     */
    protected final void applyJsonPatch(
            UniversalTopic topic,
            String patch,
            UpdateConstraint constraint,
            CommandService.ServiceCallback<Integer> callback) {

        final PatchOperation[] patchOperations;
        try {
            patchOperations = jsonPatcher.compilePatch(patch);
        } catch (final JSONPatchException ex) {
            LOG.debug("Attempted to apply invalid patch to '{}'.", topic, ex);
            callback.fail(ErrorReasonException.INVALID_JSON_PATCH, ex.getMessage());
            return;
        }

        // This locks topic.lock(), not the topic's own monitor. The private overload below needs
        // this lock while it reads the value and applies the delta. The patch is compiled before
        // the lock is taken, so a malformed patch fails without holding it.
        synchronized (topic.lock()) {
            if (!constraintEvaluator.isSatisfied(constraint, topic)) {
                LOG.debug("Partial update for topic {} failed due to an unsatisfied update constraint.", topic);
                callback.fail(
                    ErrorReasonException.UNSATISFIED_CONSTRAINT,
                    "The constraint " + constraint
                        + " for path " + topic.getPath()
                        + " is not satisfied"
                );
                return;
            }

            applyJsonPatch(topic, patchOperations, callback);
        }
    }

    /**
     * Applies a JSON patch to a topic. Requires caller to hold topic lock.
     *
     * @param topic The topic to patch
     * @param patchOperations The patch operations to apply
     * @param callback the callback for responses
     */
    private void applyJsonPatch(
            UniversalTopic topic,
            PatchOperation[] patchOperations,
            CommandService.ServiceCallback<Integer> callback) {

        final IBytes value = topic.getPreCommitBinaryValue();
        // A topic with no value cannot be patched, so the request fails instead of patching an
        // empty document.
        if (value == null) {
            LOG.debug("Partial update for topic {} failed because the topic was unset.", topic);
            callback.fail(ErrorReasonException.APPLY_PATCH_FAIL, "Cannot apply patch as topic has no value.");
            return;
        }

        final CborIndex index;
        try {
            index = indexCache.getClone(value);
        } catch (final IOException e) {
            LOG.debug("Partial update for topic {} failed because the topic did not contain valid CBOR.", topic);
            callback.fail(ErrorReasonException.APPLY_PATCH_FAIL, "Topic did not contain valid CBOR.");
            return;
        }

        final IBytes delta;
        try {
            delta = jsonPatcher.calculateDelta(value, index, patchOperations);
        } catch (final JSONPatchException ex) {
            LOG.debug("Patch targeting '{}' failed : " + ex.getMessage(), topic, ex);
            // A patch that cannot be applied still responds rather than failing. The response
            // carries the failing operation, and a successful patch responds with -1 instead.
            callback.respond(ex.getFailedOperation());
            return;
        }

        final CompletionStage<IBytes> result = topic.applyPatchDelta(OperationType.APPLICATION, delta);
        // The caller sees -1 once the delta is applied. The index built for the old value is then
        // cached under the patched value, so the next patch can reuse it. putIfAbsent keeps any
        // entry that is already there.
        callback.bind(result.thenApply(x -> -1));
        result.thenAccept(
            patched -> {
                // This assertion is only evaluated when assertions are enabled.
                assert Objects.nonNull(patched);
                indexCache.putIfAbsent(patched, index);
            });
    }

    /**
     * Gets a topic from the root topic tree of a specified type. Completes with error if the topic is missing or
     * incompatible.
     *
     * @param path the path of the topic
     * @param requiredType the required topic type
     * @param callback the callback for the error response
     * @return the topic or null if failed
     */
    protected final UniversalTopic lookupTopic(
            String path,
            TopicType requiredType,
            CommandService.ServiceCallback<?> callback) {
        return lookupTopic(path, requiredType, true, callback);
    }

    /**
     * Gets a topic from the root topic tree of a specified type. Completes with error if the topic is missing or
     * incompatible.
     *
     * @param path the path of the topic
     * @param requiredType the required topic type
     * @param allowTimeSeries true if time-series topics are acceptable matches for {@code requiredType}
     * @param callback the callback for the error response
     * @return the topic or null if failed
     */
    protected final UniversalTopic lookupTopic(
            String path,
            TopicType requiredType,
            boolean allowTimeSeries,
            CommandService.ServiceCallback<?> callback) {

        final Topic topic = topicTree.findTopic(path);
        if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No topic is bound to path " + path);
            return null;
        }

        // The permission check runs before any type check, so a caller without permission is
        // refused even when the type would not match. A refusal is thrown rather than sent to the
        // callback.
        checkPermissions(topic);

        final TopicType actualType = topic.getTopicType();
        // A time series topic matches when the name of its event value type equals requiredType's
        // name, ignoring case. The time series topic itself is returned.
        if (actualType == TopicType.TIME_SERIES && allowTimeSeries) {
            final TimeSeriesTopic timeSeriesTopic = (TimeSeriesTopic) topic;
            if (isTimeseriesEventType(timeSeriesTopic, requiredType)) {
                return timeSeriesTopic;
            } else {
                callback.fail(
                    ErrorReasonException.INCOMPATIBLE_UPDATE,
                    "Operation can not be applied to topic '" + path + "'" +
                        " because it has the event type " +
                        DataTypesImpl.toTopicType(timeSeriesTopic.getValueDataType()) +
                        " instead of " + requiredType
                );
            }

        } else if (topic instanceof UniversalTopic && requiredType == actualType) {
            return (UniversalTopic) topic;
        } else {
            callback.fail(
                ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Operation can not be applied to topic " + path + " because it has the type " + actualType +
                " instead of " + requiredType
            );
        }

        return null;
    }

    private static boolean isTimeseriesEventType(TimeSeriesTopic topic, TopicType desired) {
        return desired.name().equalsIgnoreCase(topic.getValueDataType().getTypeName());
    }

    /**
     * @return true if the topic retains its value.
     */
    private static boolean isRetainsValue(UniversalTopic topic) {
        return topic.getTopicSpecification().retainsValue();
    }

    /**
     * @return true if the topic conflates updates
     */
    private static boolean isConflates(UniversalTopic topic) {
        // Every conflation policy other than OFF counts as conflating.
        return topic.getTopicSpecification().getConflationPolicy() != InternalTopicSpecification.ConflationPolicy.OFF;
    }

    /**
     * Permission to update.
     */
    private static final ImmutableEnumSet<PathPermission> permissions =
            ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    /**
     * Throw ACE if the principal does not have update permission.
     *
     * @param topic the target topic
     */
    private static void checkPermissions(
            @PathPermissions(
                value = PathPermission.UPDATE_TOPIC,
                unless = "isTopicOwner(topic)")
            Topic topic) {

        // The annotation declares UPDATE_TOPIC as required unless isTopicOwner holds. The same
        // predicate is passed here so the check and the annotation agree.
        AccessControl.check(permissions, topic, isTopicOwner(topic));
    }

    /**
     * A predicate to test if the principal is the owner of the topic.
     *
     * @param topic a topic
     * @return true if the principal is an owner
     */
    private static Predicate<AuthenticatedPrincipal> isTopicOwner(Topic topic) {
        return topic::isPrincipalAuthorised;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
