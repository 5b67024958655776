package com.dortaria.diffusion.api.internal.topic;

import java.util.concurrent.CompletableFuture;

/**
 * The server from which a topic was copied, which decides when the copy is removed. Copies report
 * to it whether their removal condition holds here.
 */
public interface RemoteTopicOrigin {

    /**
     * Tells the origin whether the removal condition of a copied topic holds on this server.
     *
     * @param path the topic path
     * @param satisfied true if the condition holds
     * @return a future that completes when the origin has been told
     */
    CompletableFuture<Void> notifyTopicRemovalState(String path, boolean satisfied);
}
