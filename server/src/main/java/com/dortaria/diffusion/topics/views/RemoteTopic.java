package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A topic of a remote server that is the source of a remote topic view on this server.
 */
public interface RemoteTopic extends ReferenceSource {

    /**
     * @return the name of the remote server
     */
    String getServerName();

    /**
     * Apply a new value received from the remote server.
     *
     * @param value the value
     */
    void applyUpdate(IBytes value);

    /**
     * Apply a delta received from the remote server.
     *
     * @param delta the delta
     */
    void applyDelta(IBytes delta);

    /**
     * Notification that the topic has been removed from the remote server or is no longer monitored.
     */
    void onRemoved();
}
