package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.clustering.ClusterMember;

import java.util.Set;

/**
 * The membership of the cluster.
 */
public interface ClusterService {

    /**
     * @return the current members
     */
    Set<ClusterMember> getMembers();

    /**
     * Listen to members joining and leaving.
     *
     * @param listener the listener
     */
    void addMembershipListener(ClusterMembershipListener listener);

    /**
     * Listen to members joining and leaving while this member is the
     * master of the cluster.
     *
     * @param listener the listener
     */
    void addMasterOnlyMembershipListener(ClusterMembershipListener listener);

    /**
     * Listener to members joining and leaving the cluster.
     */
    interface ClusterMembershipListener {

        /**
         * A member has joined.
         *
         * @param clusterMember the member
         */
        void onMemberJoin(ClusterMember clusterMember);

        /**
         * A member has left.
         *
         * @param clusterMember the member
         */
        void onMemberLeave(ClusterMember clusterMember);
    }
}
