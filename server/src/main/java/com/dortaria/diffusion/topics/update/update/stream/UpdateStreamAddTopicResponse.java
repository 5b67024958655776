package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;

import net.jcip.annotations.Immutable;

/**
 * The response to adding a topic and creating an update stream to it.
 */
@Immutable
public final class UpdateStreamAddTopicResponse {

    private final TopicCreationResult result;
    private final UpdateStreamId streamId;
    private final boolean retainsValue;
    private final boolean conflates;

    /**
     * Constructor.
     *
     * @param result whether the topic was created or existed
     * @param streamId the update stream id
     * @param retainsValue whether the topic retains its value
     * @param conflates whether the topic conflates updates
     */
    public UpdateStreamAddTopicResponse(TopicCreationResult result, UpdateStreamId streamId, boolean retainsValue, boolean conflates) {
        this.result = result;
        this.streamId = streamId;
        this.retainsValue = retainsValue;
        this.conflates = conflates;
    }

    /**
     * @return whether the topic was created or existed
     */
    public TopicCreationResult getResult() {
        return result;
    }

    /**
     * @return the update stream id
     */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    /**
     * @return whether the topic retains its value
     */
    public boolean isRetainsValue() {
        return retainsValue;
    }

    /**
     * @return whether the topic conflates updates
     */
    public boolean isConflates() {
        return conflates;
    }

    @Override
    public String toString() {
        return "UpdateStreamAddTopicResponse[" + result + ", " + streamId + ", " + retainsValue + ", " + conflates + "]";
    }
}
