package com.dortaria.diffusion.api.internal.config;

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

    @Override
    public String getExternalHost() {
        return externalHost;
    }

    @Override
    public Integer getExternalPort() {
        return externalPort;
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
