package com.dortaria.diffusion.api.config;

/**
 * Settings of replication between the servers of a cluster.
 */
public interface ReplicationConfig extends Config {

    /**
     * Returns the provider.
     *
     * @return the provider
     */
    String getProvider();

    /**
     * Returns the quorum.
     *
     * @return the quorum
     */
    int getQuorum();

    /**
     * Returns the external host.
     *
     * @return the external host
     */
    String getExternalHost();

    /**
     * Returns the external port.
     *
     * @return the external port
     */
    Integer getExternalPort();

    /**
     * Returns the kubernetes enabled flag.
     *
     * @return the kubernetes enabled flag
     */
    boolean isKubernetesEnabled();

    /**
     * Returns the session replication.
     *
     * @return the session replication
     */
    SessionReplicationConfig getSessionReplication();

    /**
     * Returns the topic replication.
     *
     * @return the topic replication
     */
    TopicReplicationConfig getTopicReplication();

    /**
     * Returns the configuration replication.
     *
     * @return the configuration replication
     */
    ConfigurationReplicationConfig getConfigurationReplication();
}
