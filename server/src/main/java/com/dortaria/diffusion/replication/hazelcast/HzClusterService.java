/*
 * Tracks which Hazelcast members are Diffusion servers, identified by a diffusion.serverName
 * attribute, and relays their joins and leaves to registered listeners. start registers with
 * Hazelcast before it reads the current members, so a member that arrives in between is seen by
 * one path or both, and the member set drops the duplicate. The localInfo set and the listener
 * list share one lock, so a new listener is replayed every known member and then sees each later
 * change once. The master flag is recomputed on each membership change and gates listeners added
 * through addMasterOnlyMembershipListener.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Implementation of ClusterService.
 * <P>
 * This class Contains the logic required for the Diffusion node to use HZ
 * membership events.
 *
 */
public final class HzClusterService implements ClusterService, Startable {
    /**
     * Cluster name that start warns about when it is still in use.
     */
    final static String DEV_DEFAULT_CLUSTER_NAME = "dev";

    private static final Logger LOG = I18nLogger.getLogger(HzClusterService.class);

    private final HazelcastInstance instance;
    private volatile String diffusionClusterId;
    /**
     * Registration handle returned by Hazelcast in start and used by stop to unregister; null when
     * not registered.
     */
    private volatile UUID membershipRegistrationId;

    /**
     * Listeners are notified only when an add or remove actually changes this set.
     */
    @GuardedBy("localInfo")
    private final Set<ClusterMember> localInfo = new HashSet<>();
    @GuardedBy("localInfo")
    private final ListenerSupport<ClusterMembershipListener> listeners = new COWListListenerSupport<>();
    /**
     * Starts off true, but will be correctly set when the Cluster Service is started.
     */
    @GuardedBy("this")
    private volatile boolean isMaster = true;

    /**
     * Construct a new HzClusterService
     *
     * @param instance the HazelCast instance
     */
    public HzClusterService(HazelcastInstance instance) {
        this.instance = instance;
    }

    @Override
    public void start() {
        if (DEV_DEFAULT_CLUSTER_NAME.equals(instance.getConfig().getClusterName())) {
            LOG.warn("CLUSTER_USING_DEFAULT_NAME");
        }

        addMembershipListener(new LoggingListener());
        membershipRegistrationId = instance.getCluster().addMembershipListener(new MemberListener());

        // Read the current members after registering for events, keeping
        // only Diffusion servers
        Set<Member> members = instance.getCluster().getMembers();
        members.forEach(m -> {
            if (isDiffusionServer(m)) {
                notifyMemberJoin(m);
            }
        });

        synchronized (this) {
            // Master is the Diffusion server with the smallest UUID in the member snapshot just
            // read.
            isMaster = localIsMaster(members);
        }
    }

    @Override
    public void stop() {
        // Cleared before unregistering, so a second stop finds null and does nothing.
        final UUID registrationId = membershipRegistrationId;
        if (registrationId != null) {
            membershipRegistrationId = null;
            try {
                instance.getCluster().removeMembershipListener(registrationId);
            }
            catch (HazelcastInstanceNotActiveException e) {
                // Hazelcast has shut down already, and its listeners with it
                LOG.debug("Hazelcast already shut down", e);
            }
        }
        synchronized (this) {
            // A stopped service reports not master, so master-only listeners stop forwarding
            // events.
            isMaster = false;
        }
    }

    @Override
    public Set<ClusterMember> getMembers() {
        // Protect returning reference
        synchronized (localInfo) {
            // The copy is taken under the lock, so callers can iterate it without racing
            // membership events.
            return new HashSet<>(localInfo);
        }
    }

    public boolean isMaster() {
        return isMaster;
    }

    public String getClusterName() {
        return instance.getConfig().getClusterName();
    }

    public int getClusterSize() {
        // Counts every Hazelcast member, including those that are not Diffusion servers, unlike
        // getMembers.
        return instance.getCluster().getMembers().size();
    }

    public String getDiffusionClusterId() {
        return diffusionClusterId;
    }

    /**
     * @param diffusionClusterId the Diffusion clusterId
     */
    /* package */ void setDiffusionClusterId(String diffusionClusterId) {
        this.diffusionClusterId = diffusionClusterId;
    }

    /**
     * Notify members joining to the membership listeners
     *
     * @param member the member that joined the cluster
     */
    private void notifyMemberJoin(Member member) {
        ClusterMember clusterMember = new HazelcastClusterMember(member);
        synchronized (localInfo) {
            // add returns false for a member that is already known, e.g. one seen both in start's
            // snapshot and in a join event, so listeners hear of it once.
            if (localInfo.add(clusterMember)) {
                listeners.apply(ClusterMembershipListener::onMemberJoin, clusterMember);
            }
        }
    }

    @Override
    public void addMembershipListener(ClusterMembershipListener listener) {
        synchronized (localInfo) {
            listeners.add(listener);
            // The replay runs under the same lock as notifications, so the listener neither misses
            // nor receives twice a member added concurrently.
            localInfo.forEach(listener::onMemberJoin);
        }
    }

    @Override
    public void addMasterOnlyMembershipListener(ClusterMembershipListener listener) {
        // The master flag is checked at delivery time, so the wrapped listener gets events only
        // while this node is master; the members replayed below are forwarded only if it already
        // is.
        final ClusterMembershipListener newListener = new ClusterMembershipListener() {
            @Override
            public void onMemberJoin(ClusterMember clusterMember) {
                if (HzClusterService.this.isMaster) {
                    listener.onMemberJoin(clusterMember);
                }
            }

            @Override
            public void onMemberLeave(ClusterMember clusterMember) {
                if (HzClusterService.this.isMaster) {
                    listener.onMemberLeave(clusterMember);
                }
            }
        };

        synchronized (localInfo) {
            listeners.add(newListener);
            localInfo.forEach(newListener::onMemberJoin);
        }
    }

    /*
     * Simple logging listener for the events
     */
    private static final class LoggingListener implements ClusterMembershipListener {
        @Override
        public void onMemberJoin(ClusterMember clusterMember) {
            LOG.info("CLUSTER_MEMBER_JOIN_EVENT", clusterMember);
        }

        @Override
        public void onMemberLeave(ClusterMember clusterMember) {
            LOG.info("CLUSTER_MEMBER_LEAVE_EVENT", clusterMember);
        }
    }

    /*
     * Listen for membership events from HZ
     */
    private final class MemberListener implements MembershipListener {
        @Override
        public void memberAdded(MembershipEvent event) {
            Member hzMember = event.getMember();
            if (isDiffusionServer(hzMember)) {

                synchronized (HzClusterService.this) {
                    // The role is updated before the join is reported, so master-only listeners
                    // decide with the new membership.
                    isMaster = localIsMaster(event.getMembers());
                }

                notifyMemberJoin(hzMember);
            }
        }

        @Override
        public void memberRemoved(MembershipEvent event) {
            Member hzMember = event.getMember();
            if (isDiffusionServer(hzMember)) {

                ClusterMember removedMember = new HazelcastClusterMember(hzMember);
                synchronized (HzClusterService.this) {
                    // As in memberAdded, the role is recomputed before listeners hear of the
                    // leave.
                    isMaster = localIsMaster(event.getMembers());
                }

                synchronized (localInfo) {
                    if (localInfo.remove(removedMember)) {
                        listeners.apply(ClusterMembershipListener::onMemberLeave, removedMember);
                    }
                }
            }
        }
    }

    /**
     * @return true if the local member is the master
     */
    private boolean localIsMaster(Set<Member> members) {
        // With no Diffusion server in the set, orElse falls back to the local member, which then
        // counts as master; otherwise every node picks the same member, the one with the smallest
        // UUID by UUID ordering, so all nodes agree on a single master.
        Member member = instance.getCluster().getLocalMember();
        Optional<Member> master = members.stream()
            .filter(HzClusterService::isDiffusionServer)
            .min(Comparator.comparing(Member::getUuid));
        return member.getUuid().equals(master.orElse(member).getUuid());
    }

    /*
     * @return true if this is probably a diffusion server
     */
    private static boolean isDiffusionServer(final Member member) {
        // Only checks that the attribute is present, not what its value is.
        return member.getAttribute("diffusion.serverName") != null;
    }
}
