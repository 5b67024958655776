package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigurationReplicationConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.SessionReplicationConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;

/**
 * Implementation of {@link ReplicationConfig}.
 */
public final class ReplicationConfigImpl extends ConfigImpl implements ReplicationConfig {

    private String provider = "HAZELCAST";

    private int quorum = 1;

    private String externalHost;

    private Integer externalPort;

    private boolean kubernetesEnabled = false;

    private final SessionReplicationConfig sessionReplication = new SessionReplicationConfigImpl();

    private final TopicReplicationConfig topicReplication = new TopicReplicationConfigImpl();

    private final ConfigurationReplicationConfig configurationReplication = new ConfigurationReplicationConfigImpl();

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public int getQuorum() {
        return quorum;
    }

    /**
     * Sets the number of servers that the cluster needs to work.
     *
     * @param quorum the quorum
     * @throws ConfigException if the configuration is locked or the quorum is less than 1
     */
    public void setQuorum(int quorum) throws ConfigException {
        failIfLocked();
        this.quorum = checkRange("Replication quorum", quorum, 1, Integer.MAX_VALUE);
    }

    @Override
    public String getExternalHost() {
        return externalHost;
    }

    /**
     * Sets the host by which the other members reach this server, in place of its connector's.
     *
     * @param externalHost the external host
     * @throws ConfigException if the configuration is locked or the host is blank
     */
    public void setExternalHost(String externalHost) throws ConfigException {
        failIfLocked();
        this.externalHost = checkAndTrim("Replication external host", externalHost);
    }

    @Override
    public Integer getExternalPort() {
        return externalPort;
    }

    /**
     * Sets the port by which the other members reach this server, in place of its connector's.
     *
     * @param externalPort the external port
     * @throws ConfigException if the configuration is locked or the port is not valid
     */
    public void setExternalPort(int externalPort) throws ConfigException {
        failIfLocked();
        this.externalPort = checkPort("Replication external port", externalPort);
    }

    @Override
    public boolean isKubernetesEnabled() {
        return kubernetesEnabled;
    }

    @Override
    public SessionReplicationConfig getSessionReplication() {
        return sessionReplication;
    }

    @Override
    public TopicReplicationConfig getTopicReplication() {
        return topicReplication;
    }

    @Override
    public ConfigurationReplicationConfig getConfigurationReplication() {
        return configurationReplication;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        ((SessionReplicationConfigImpl) sessionReplication).setLocked(locked);
        ((TopicReplicationConfigImpl) topicReplication).setLocked(locked);
        ((ConfigurationReplicationConfigImpl) configurationReplication).setLocked(locked);
    }
}
