package com.dortaria.diffusion.hazelcast.cluster;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.clustering.ClusterMember;

import net.jcip.annotations.Immutable;

/**
 * Cluster member information provided by hazelcast.
 *
 */
@Immutable
public final class HazelcastClusterMember implements ClusterMember {
    /**
     * Attribute for the Diffusion ID.
     */
    public static final String ID_ATTRIBUTE = "diffusion.id";

    /**
     * Attribute for the Diffusion server name.
     */
    public static final String SERVER_NAME_ATTRIBUTE = "diffusion.serverName";

    /**
     * Attribute for the Diffusion server release.
     */
    public static final String SERVER_RELEASE_ATTRIBUTE = "diffusion.serverRelease";

    /**
     * Attribute for the Diffusion host.
     */
    public static final String HOST_ATTRIBUTE = "diffusion.host";

    /**
     * Attribute for the Diffusion port.
     */
    public static final String PORT_ATTRIBUTE = "diffusion.port";

    /**
     * Attribute for the Configuration hash.
     */
    public static final String CONFIGURATION_HASH_ATTRIBUTE = "diffusion.configurationHash";

    /**
     * Attribute for local soft connection limit.
     */
    public static final String SOFT_LIMIT = "diffusion.softLimit";

    /**
     * Attribute for local hard connection limit.
     */
    public static final String HARD_LIMIT = "diffusion.hardLimit";

    /**
     * Attribute for remote soft connection limit.
     */
    public static final String SOFT_REMOTE_LIMIT = "diffusion.softRemoteLimit";

    /**
     * Attribute for remote hard connection limit.
     */
    public static final String HARD_REMOTE_LIMIT = "diffusion.hardRemoteLimit";

    private final Member member;

    /**
     * Constructor.
     *
     * @param hz the hazelcast instance.
     */
    public HazelcastClusterMember(HazelcastInstance hz) {
        // Wraps the member that the given instance reports as local.
        this(hz.getCluster().getLocalMember());
    }

    /**
     * Constructor.
     *
     * @param member the hazelcast member.
     */
    public HazelcastClusterMember(Member member) {
        this.member = member;
    }

    @Override
    public String getUuid() {
        return member.getAttribute(ID_ATTRIBUTE);
    }

    @Override
    public String getServerName() {
        return member.getAttribute(SERVER_NAME_ATTRIBUTE);
    }

    @Override
    public String getServerRelease() {
        return member.getAttribute(SERVER_RELEASE_ATTRIBUTE);
    }

    @Override
    public String getHost() {
      String configured = member.getAttribute(HOST_ATTRIBUTE);
      // If the host attribute is not set, this falls back to the host of the address Hazelcast
      // reports for the member.
      return configured != null ? configured : member.getAddress().getHost();
    }

    @Override
    public int getPort() {
        // Integer.decode accepts decimal, hex and octal forms, e.g. "8080" and "0x1F90" both give
        // 8080, but "010" gives 8. A missing attribute throws NullPointerException, and a
        // malformed one throws NumberFormatException.
        return Integer.decode(member.getAttribute(PORT_ATTRIBUTE));
    }

    @Override
    public int getSoftConnectionLimit() {
        // Each limit attribute follows the same decoding rules and failures as the port.
        return Integer.decode(member.getAttribute(SOFT_LIMIT));
    }

    @Override
    public int getHardConnectionLimit() {
        return Integer.decode(member.getAttribute(HARD_LIMIT));
    }

    @Override
    public int getSoftRemoteConnectionLimit() {
        return Integer.decode(member.getAttribute(SOFT_REMOTE_LIMIT));
    }

    @Override
    public int getHardRemoteConnectionLimit() {
        return Integer.decode(member.getAttribute(HARD_REMOTE_LIMIT));
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the ID attribute, so members with the same ID are
        // equal. A member without that attribute throws NullPointerException here.
        return getUuid().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof HazelcastClusterMember)) {
            return false;
        }

        ClusterMember that = (ClusterMember) o;

        return getUuid().equals(that.getUuid());
    }

    @Override
    public String toString() {
        // This calls getPort, so it throws when the port attribute is missing or malformed.
        return "HazelcastClusterMember[" + getServerName() + ", " + getHost() + ":" + getPort() + ", " +
            getUuid() + "]";
    }
}
