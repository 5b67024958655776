/*
 * Matches lock allocations whose server UUID is not among the ID attributes of the current cluster
 * members. It uses the Hazelcast instance that is injected after the predicate is deserialised.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.query.Predicate;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Matches the session locks allocated to a server that is no longer a
 * member of the cluster. It runs on the member that holds each lock, which
 * supplies its view of the cluster.
 */
public final class IsSessionLockForUnknownServer
        implements Predicate<String, ClusterLockAllocation>, HazelcastInstanceAware {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not part of the serialised form. Hazelcast sets it through
     * setHazelcastInstance, and volatile makes that write visible to the thread that calls apply.
     */
    private transient volatile HazelcastInstance hazelcastInstance;

    @Override
    public void setHazelcastInstance(HazelcastInstance instance) {
        hazelcastInstance = instance;
    }

    @Override
    public boolean apply(Map.Entry<String, ClusterLockAllocation> entry) {
        final ClusterLockAllocation allocation = entry.getValue();
        // A null allocation never matches. The set of known servers is rebuilt for each entry, and
        // members without the ID attribute are left out of it.
        return allocation != null && !knownServers().contains(allocation.getServerUuid());
    }

    private Set<String> knownServers() {
        final HazelcastInstance instance = Objects.requireNonNull(hazelcastInstance, "No Hazelcast instance");
        return instance.getCluster().getMembers().stream()
            .map((Member member) -> member.getAttribute(HazelcastClusterMember.ID_ATTRIBUTE))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o) {
        // With no state, all instances are equal, and the class-based hash agrees with that.
        return o instanceof IsSessionLockForUnknownServer;
    }

    @Override
    public int hashCode() {
        return IsSessionLockForUnknownServer.class.hashCode();
    }
}
