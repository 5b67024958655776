package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;

import java.util.concurrent.CompletionStage;

/**
 * Given a session ID, find the associated remote server if any.
 */
public interface ClusterSessionToServerMapping {

    /**
     * @param sessionId to get the server for
     * @return UUID of the member for which this as a remote session
     * or null if local.
     */
    CompletionStage<String> get(SessionId sessionId);

}
