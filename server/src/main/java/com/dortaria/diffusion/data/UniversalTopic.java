package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.GuardedBy;

/**
 * Interface implemented by topics that can work internally with any data type (including binary updates).
 *
 */
public interface UniversalTopic extends SourceTopic {

    /**
     * Request a complete topic value replacement.
     *
     * @param operationType
     *            The type of operation originating the operation.
     * @param binaryValue
     *            The binary topic value.
     * @return result.
     */
    UpdateResult internalUpdate(OperationType operationType, IBytes binaryValue);

    /**
     * Submit a complete topic value replacement asynchronously.
     *
     * @param operationType
     *            The type of operation originating the operation.
     * @param binaryValue
     *            The binary topic value.
     * @return A {@link CompletionStage future} for the update.
     */
    CompletionStage<Void> updateAsync(OperationType operationType, IBytes binaryValue);

    /**
     * Request a new incremental/differential value.
     *
     * @param operationType
     *            The type of operation originating the update.
     * @param binaryDiff
     *            The binary diff that needs to be applied to the current topic value.
     * @return result.
     */
    UpdateResult internalApplyDelta(OperationType operationType, IBytes binaryDiff);

    /**
     * @see #internalApplyDelta(OperationType, IBytes)
     *
     * @return the future for the async call
     */
    CompletionStage<Void> applyDeltaAsync(OperationType operationType, IBytes binaryDiff);

    /**
     * Applies a partial or complete value, depending on the topic type and the given value.
     *
     * @param operationType
     *            the type of operation causing this operation
     * @param binaryDiffValue
     *            a binary value or delta
     * @return a future for the binary result of the update.
     */
    CompletionStage<IBytes> applyPatchDelta(OperationType operationType, IBytes binaryDiffValue);

    /**
     * @return an {@link UpdateStreamId} that identifies a new stream.
     */
    UpdateStreamId createUpdateStream(int source, int sequence);

    /**
     * @return true if the given update stream identifier is valid for this topic.
     */
    boolean isStreamValid(UpdateStreamId updateStreamId);

    /**
     * @param source
     *            The initiating source.
     * @param updateStreamId
     *            The update stream to manage ordering.
     * @param binaryValue
     *            The value.
     * @return a future for the async call
     * @see UniversalTopic#updateAsync(OperationType, IBytes)
     */
    CompletionStage<Void> internalStreamSetValue(
        OperationType source,
        UpdateStreamId updateStreamId,
        IBytes binaryValue);

    /**
     * @param source
     *            The initiating source.
     * @param updateStreamId
     *            The update stream to manage ordering.
     * @param diffBuffer
     *            The delta.
     * @return the future for the async call
     * @see UniversalTopic#updateAsync(OperationType, IBytes)
     */
    CompletionStage<Void> internalStreamApplyDelta(
        OperationType source,
        UpdateStreamId updateStreamId,
        IBytes diffBuffer);

    /**
     * @see #updateAsync(OperationType, IBytes)
     * @param operationType
     *            The source of the operation.
     * @param value
     *            The value.
     * @return A future for the execution
     */
    default CompletionStage<Void> setAsync(OperationType operationType, IBytes value) {
        // This forwards unchanged, so setting a value and updating asynchronously behave the same
        // unless an implementation overrides this.
        return updateAsync(operationType, value);
    }

    /**
     * @return the current binary value, which is not yet published
     */
    @GuardedBy("caller")
    IBytes getPreCommitBinaryValue();

    /**
     * The factory is built from the value passed in, which callers supply instead of having it
     * read from the topic.
     */
    LoadMessageFactory createLoadMessageFactory(IBytes sourceValue);

    /**
     * Turns the given binary value into the initial value of this topic.
     *
     * @param operationType the type of operation applying the value
     * @param binaryValue an initial value for the topic
     */
    void storeInitialValue(OperationType operationType, IBytes binaryValue);

    /**
     * @see #storeInitialValue(OperationType, IBytes) for stateful topics.
     * @param binaryValue
     *            The value to be published for a stateless topic.
     */
    void publishInitialStatelessValue(IBytes binaryValue);

    /**
     * Stores the initial value and publishes it to the subscribers.
     *
     * @param operationType the type of operation applying the value
     * @param binaryValue the initial value
     */
    void storeAndPublishInitialValue(OperationType operationType, IBytes binaryValue);


    /**
     * This is the counterpart of getPreCommitBinaryValue. It discards updates that are held but
     * not yet published, so the pre-commit value goes back to the last committed one.
     */
    void rollbackUncommittedUpdates();


    /**
     * This is the public entry for marking the view ready. In TopicImpl the view-ready flag sits
     * beside the state bits, so later state changes keep it set.
     */
    void setTopicViewReady();

    /**
     * @return true once the topic views have been applied to this topic
     */
    boolean isTopicViewReady();

    /**
     * This tells whether the given bytes count as a null value for this topic, so callers can
     * decide on it without decoding the value.
     */
    boolean isNullValue(IBytes value);
}
