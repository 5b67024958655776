package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A value or delta sent through an update stream.
 */
@Immutable
public final class UpdateStreamRequest {

    private final UpdateStreamId streamId;
    private final IBytes update;

    /**
     * Constructor.
     *
     * @param streamId the update stream id
     * @param update the value or delta
     */
    public UpdateStreamRequest(UpdateStreamId streamId, IBytes update) {
        this.streamId = streamId;
        this.update = update;
    }

    /**
     * @return the update stream id
     */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    /**
     * @return the value or delta
     */
    public IBytes getUpdate() {
        return update;
    }

    @Override
    public String toString() {
        return "UpdateStreamRequest[" + streamId + ", " + update + "]";
    }
}
