package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Collection;

/**
 * A set of client connections which can be used to communicate with the entire cluster.
 *
 */
public interface ClusterPeerConnectionManager {

    /**
     * @return the number of connected cluster peers including the local peer.
     */
    int getClusterSize();

    /**
     * Gets the cluster connection for the specified member.
     *
     * @param clusterMember the cluster member
     * @return a connection to the specified cluster member or null if no connection is known for the cluster member
     */
    ClusterPeerConnection getConnection(ClusterMember clusterMember);

    /**
     * Gets the cluster connection for the specified member's UUID.
     *
     * @param uuid the UUID of the cluster member
     * @return the cluster peer connection for the specified uuid or null if no connection is known
     */
    ClusterPeerConnection getConnection(String uuid);

    /**
     * Randomly selects a cluster peer connection corresponding to a peer which will correctly route messages
     * to given topic path's service.
     * <p>
     * The local peer is not returned and the method will return null if no peers have registered the given topic path.
     *
     * @param serviceDefinition the service definition.
     * @param path the topic path.
     * @return the peer connection of a cluster member with the given topic path registered,
     * or null if no connections are available.
     */
    ClusterPeerConnection pickPeerConnectionWithPathScopeHandler(
        ServiceDefinition<?, ?> serviceDefinition,
        String path);

    /**
     * Randomly selects a cluster peer connection corresponding to a peer which will correctly route messages
     * to given service.
     * <p>
     * The local peer is not returned and the method will return null if no peers have registered to the given service
     * definition.
     * @param serviceDefinition the service definition.
     * @return the peer connection of a cluster member connection with the given service definition registered,
     * or null if no connections are available.
     */
    ClusterPeerConnection pickPeerConnectionWithGlobalScopeHandler(ServiceDefinition<?, ?> serviceDefinition);

    /**
     * @return the local cluster peer connection.
     */
    ClusterPeerConnection getLocalConnection();

    /**
     * @return the local cluster member.
     */
    ClusterMember getLocalMember();

    /**
     * @return a snapshot of all cluster peer connections except the local peer.
     */
    Collection<ClusterPeerConnection> getPeerConnections();

    /**
     * @return a snapshot of all connections including the local peer.
     */
    Collection<ClusterPeerConnection> getConnections();

    /**
     * Add a listener to be notified of cluster peer connections and disconnections.
     * @param listener the listener.
     */
    void addClusterPeerConnectionListener(ClusterPeerConnectionListener listener);
}
