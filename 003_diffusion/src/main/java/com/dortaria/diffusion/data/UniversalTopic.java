package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.GuardedBy;

/**
 * A universal topic is able to receive updates of any type.
 *
 */
public interface UniversalTopic extends SourceTopic {


    //----------------------------------------------------------------------
    // Direct topic updates
    //

    /**
     * Atomic topic update
     *
     * @param operationType to identify the operation that resulted in this
     *        update being generated.
     * @param value update
     *
     * @return the update result
     */
    UpdateResult internalUpdate(
        OperationType operationType,
        IBytes value);


    /**
     * Atomic topic update
     *
     * @param operationType to identify the operation that resulted in this
     *        update being generated.
     * @param value update
     *
     * @return a completion stage as soon as the update is staged.
     */
    CompletionStage<?> updateAsync(
        OperationType operationType,
        IBytes value);

    //----------------------------------------------------------------------
    // Delta updates
    //
    UpdateResult internalApplyDelta(
        OperationType operationType,
        IBytes delta);

    /**
     * This is the asynchronous counterpart of internalApplyDelta.
     */
    CompletionStage<?> applyDeltaAsync(
        OperationType operationType,
        IBytes delta);

    /**
     * Update a topic from a delta and return the new value.
     *
     * @param operationType to identify the operation that resulted in this
     *            update being generated.
     * @param delta to apply
     *
     * @return topic resulting topic value
     */
    CompletionStage<IBytes> applyPatchDelta(
        OperationType operationType,
        IBytes delta);

    //----------------------------------------------------------------------
    // Asynchronous streams
    //
    UpdateStreamId createUpdateStream(
        int priority,
        int preCommitConflateCount);

    /**
     * @param id to query
     *
     * @return true if this stream is valid, false if the update stream has been
     * discarded.
     */
    boolean isStreamValid(UpdateStreamId id);

    /**
     * The caller must serialise access to this method, as the GuardedBy annotation says.
     */
    @GuardedBy("caller")
    IBytes getPreCommitBinaryValue();

    /**
     * Applies to stream.
     *
     * @param operationType to identify the operation that resulted in this
     *            update being generated.
     * @param streamId to apply to
     * @param value to apply
     *
     * @return the completion.
     */
    CompletionStage<?> internalStreamSetValue(
        OperationType operationType,
        UpdateStreamId streamId,
        IBytes value);

    /**
     * Applies delta to stream.
     *
     * @param operationType to identify the operation that resulted in this
     *            update being generated.
     * @param id to update
     * @param value to apply
     *
     * @return the completion.
     */
    CompletionStage<?> internalStreamApplyDelta(
        OperationType operationType,
        UpdateStreamId id,
        IBytes value);

    /**
     * Update the topic value as an application operation.
     *
     * @param value update
     *
     * @return a completion stage as soon as the update is staged.
     */
    default CompletionStage<?> setAsync(IBytes value) {
        // Every update made through this method is tagged as an APPLICATION operation.
        return updateAsync(OperationType.APPLICATION, value);
    }

    //----------------------------------------------------------------------
    // Lifecycle
    //

    /**
     * Store and publish the initial value.
     *
     * @param operationType to identify the operation that resulted in this
     *            update being generated.
     * @param value the initial value
     */
    void storeAndPublishInitialValue(
        OperationType operationType,
        IBytes value);

    /**
     * Revert the value to the last committed value.
     */
    void rollbackUncommittedUpdates();

    /**
     * The caller must serialise calls to this method, as the GuardedBy annotation says.
     */
    @GuardedBy("caller")
    void setTopicViewReady();
}
