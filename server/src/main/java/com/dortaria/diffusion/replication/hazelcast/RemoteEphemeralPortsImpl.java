package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Reads the published ports from the cluster map {@value #MAP_NAME}, keyed
 * by member identifier.
 */
@ThreadSafe
public final class RemoteEphemeralPortsImpl implements RemoteEphemeralPorts {

    /**
     * The name of the map of published ports.
     */
    public static final String MAP_NAME = "df.hz.ephemeralports";

    private final IMap<String, Integer> ports;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance
     */
    public RemoteEphemeralPortsImpl(HazelcastInstance hazelcast) {
        this.ports = hazelcast.getMap(MAP_NAME);
    }

    @Override
    public int getPort(ClusterMember member) {
        final Integer port = ports.get(member.getUuid());
        return port == null ? 0 : port;
    }
}
