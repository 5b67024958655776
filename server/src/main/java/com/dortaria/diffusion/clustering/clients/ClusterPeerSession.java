package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * Interface required by service definitions for a cluster peer connection.
 *
 */
public interface ClusterPeerSession extends ReplicationSession, Sender {

    /**
     * @return the internal session identifier
     */
    InternalSessionId getSessionId();

    /**
     * @return true if the cluster peer session is still connected
     */
    boolean isConnected();

    /**
     * @return the means of communicating with other sessions
     */
    ServiceWiring getServiceWiring();

    /**
     * Close this session with the given reason.
     *
     * @param reason the reason for the close.
     */
    void close(CloseReason reason);
    /**
     * An enumeration of the possible reason codes for a session to be closed.
     */
    enum CloseReason {
        /**
         * The constant order fixes the ordinal values, so reordering these constants changes any
         * use that relies on ordinal().
         */
        MESSAGE_PARSING_ERROR,
        CONNECTION_LOST,
        PEER_REMOVED_FROM_CLUSTER,
        SERVER_SHUTTING_DOWN
    }

    ProtocolVersion getProtocolVersion();

    /**
     * @return the cluster member that established the session
     */
    ClusterMember getEstablishingClusterMember();
}
