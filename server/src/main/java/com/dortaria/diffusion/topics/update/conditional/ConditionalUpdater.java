package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletionStage;

/**
 * Provides functionality for update topics with an update constraint.
 *
 */
public interface ConditionalUpdater {

    /**
     * Sets a topic value if the constraint is satisfied.
     *
     * @param path of the topic to set
     * @param requiredType of the topic to set
     * @param value to set
     * @param constraint to check against before setting
     * @return A completion stage that completes when the value has been set.
     */
    CompletionStage<Void> set(final String path,
        final TopicType requiredType,
        final IBytes value,
        final UpdateConstraint constraint);

    /**
     * Creates an update stream for a topic if the constraint is satisfied.
     *
     * @param path of the topic to create the stream for
     * @param requiredType of the topic to create the stream for
     * @param constraint to check against before creating the stream
     * @return A completion stage that completes once the stream has been created
     * @throws AccessDeniedException if the session is not permitted to create such a stream
     */
    CompletionStage<CreateUpdateStreamResponse> createUpdateStream(
        final String path,
        final TopicType requiredType,
        final UpdateConstraint constraint) throws AccessDeniedException;

    /**
     * Creates an update stream for a topic and sets the value if the constraint is satisfied.
     *
     * @param path of the topic to create the stream for
     * @param requiredType of the topic to create the stream for
     * @param value to set on the stream
     * @param constraint to check against before creating the stream
     * @return A completion stage that completes once the stream has been created and the value set
     * @throws AccessDeniedException if the session is not permitted to create such a stream
     */
    CompletionStage<CreateUpdateStreamResponse> createUpdateStreamAndSet(
        final String path,
        final TopicType requiredType,
        final IBytes value,
        final UpdateConstraint constraint) throws AccessDeniedException;

    /**
     * Applies a patch to a topic value if the constraint is satisfied.
     *
     * @param path of the topic to apply the patch to
     * @param patch to apply
     * @param constraint to check against before applying the patch
     * @return A completion stage that completes when the value has been patched
     */
    CompletionStage<Integer> applyJsonPatch(
        final String path,
        final String patch,
        final UpdateConstraint constraint);

}
