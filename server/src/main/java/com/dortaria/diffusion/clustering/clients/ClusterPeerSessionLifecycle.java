package com.dortaria.diffusion.clustering.clients;

/**
 * The life of a cluster peer session: it opens once and closes once.
 */
public interface ClusterPeerSessionLifecycle {

    /**
     * Open the session.
     *
     * @return true if it opened; false if it had already closed
     */
    boolean open();

    /**
     * @return true if the session is open
     */
    boolean isConnected();

    /**
     * Close the session, if it has not closed already.
     *
     * @param session the session
     * @param reason why it closes
     * @return true if this call closed it; false if it had already closed
     */
    boolean close(ClusterPeerSession session, ClusterPeerSession.CloseReason reason);
}
