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
     * Sets the provider.
     *
     * @param provider the provider
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setProvider(String provider) throws ConfigException;

    /**
     * Returns the quorum.
     *
     * @return the quorum
     */
    int getQuorum();

    /**
     * Sets the quorum.
     *
     * @param quorum the quorum
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setQuorum(int quorum) throws ConfigException;

    /**
     * Returns the external host.
     *
     * @return the external host
     */
    String getExternalHost();

    /**
     * Sets the external host.
     *
     * @param externalHost the external host
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setExternalHost(String externalHost) throws ConfigException;

    /**
     * Returns the external port.
     *
     * @return the external port
     */
    Integer getExternalPort();

    /**
     * Sets the external port.
     *
     * @param externalPort the external port
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setExternalPort(Integer externalPort) throws ConfigException;

    /**
     * Returns the kubernetes enabled flag.
     *
     * @return the kubernetes enabled flag
     */
    boolean isKubernetesEnabled();

    /**
     * Sets the kubernetes enabled flag.
     *
     * @param kubernetesEnabled the kubernetes enabled flag
     * @throws ConfigException if the configuration is locked or the value is not valid
     */
    void setKubernetesEnabled(boolean kubernetesEnabled) throws ConfigException;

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
