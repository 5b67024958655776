package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.topics.removal.ClusterTopicRemovalChecks;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Cluster checks for topic removal.
 *
 * Asks all peers for the removal state of a topic. The result is
 * UNSATISFIED if the ownership of the topic's partition is not settled, or
 * if the partition generation changes while the peers are consulted.
 *
 */
public class ClusterTopicRemovalChecksImpl implements ClusterTopicRemovalChecks {

    /**
     * Partition changes observed on peer.
     */
    private final PartitionOwners thePartitionOwners;

    /**
     * Handle for partition assignment.
     */
    private final TopicPartitioning thePartitioning;

    /**
     * Handle for peer connections.
     */
    private final ClusterPeerConnectionManager thePeerManager;

    /**
     * Constructor.
     * @param partitionOwners tracks changes to each partition owner.
     * @param partitioning calculates partition assignments.
     * @param peerManager for cluster peer connections.
     */
    public ClusterTopicRemovalChecksImpl(
            final PartitionOwners partitionOwners,
            final TopicPartitioning partitioning,
            final ClusterPeerConnectionManager peerManager
        ) {
        super();

        thePartitionOwners = partitionOwners;
        thePartitioning = partitioning;
        thePeerManager = peerManager;
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryRemovalState(String topicPath) {
        // For a path, decide immediately if the partition ownership is
        // transient, leaving the owning peer underdetermined. If it is, send
        // a UNSATISFIED response straight away. Otherwise send a request to
        // all peers.

        final int partition = thePartitioning.pathToPartitionId(topicPath);
        // The second element of the pair is whether the partition's ownership is settled. The pair
        // is captured before any peer is asked, so it can be compared afterwards.
        final Pair<PartitionGeneration, Boolean> generationDetails = thePartitionOwners.getPartitionGeneration(partition);
        if (!generationDetails.getSecond()) {
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
        }

        final Collection<ClusterPeerConnection> connections = thePeerManager.getPeerConnections();
        // With no peers connected, the answer is SATISFIED_NO_SUBSCRIPTIONS without consulting
        // anyone or rechecking the generation.
        if (connections.isEmpty()) {
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }

        final TopicRemovalClusterStateRequest request = new TopicRemovalClusterStateRequest(topicPath);
        final CompletableFuture<TopicRemovalStateResponse> [] responses =
                connections.stream()
                .map(c -> c.getServiceLocator()
                        .<TopicRemovalClusterStateRequest, TopicRemovalStateResponse>obtainService(ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE)
                        .sendCommand(request))
                .<CompletableFuture<TopicRemovalStateResponse>>toArray(CompletableFuture[]::new);

        // The comparison covers both the generation and the settled flag. A change in either while
        // the peers answer gives UNSATISFIED, as does an UNSATISFIED combined response. The check
        // runs when the combined response completes, not when the requests are sent.
        return TopicRemovalStateResponse.combineResponses(responses)
                .thenApply(result -> (result == TopicRemovalStateResponse.UNSATISFIED ||
                        !generationDetails.equals(thePartitionOwners.getPartitionGeneration(partition))) ?
                            TopicRemovalStateResponse.UNSATISFIED :
                            result
                );
    }
}
