package com.dortaria.diffusion.topics.update.update.stream;

import net.jcip.annotations.Immutable;

/**
 * The response to the creation of an update stream.
 */
@Immutable
public final class CreateUpdateStreamResponse {

    private final UpdateStreamId streamId;
    private final boolean retainsValue;
    private final boolean conflates;

    /**
     * Constructor.
     *
     * @param streamId the update stream id
     * @param retainsValue whether the topic retains its value
     * @param conflates whether the topic conflates updates
     */
    public CreateUpdateStreamResponse(UpdateStreamId streamId, boolean retainsValue, boolean conflates) {
        this.streamId = streamId;
        this.retainsValue = retainsValue;
        this.conflates = conflates;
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
        return "CreateUpdateStreamResponse[" + streamId + ", " + retainsValue + ", " + conflates + "]";
    }
}
