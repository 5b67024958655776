/*
 * Reads Replication.xml through the loader and copies the elements it sets onto the server's
 * replication configuration. A missing file is logged at debug level and leaves the configuration
 * unchanged. Any other load failure propagates as ConfigException. Each scalar value and each
 * enable flag is copied only when its element is present, so absent ones keep their current
 * values.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.replication.Replication;

import java.util.HashSet;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Loads Replication.xml and applies it to the replication configuration. Without the file, or
 * without an element, the configuration keeps its defaults: no replication.
 */
@Immutable
final class ApplyReplicationConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = I18nLogger.getLogger(ApplyReplicationConfiguration.class);

    @Override
    public void configure(XmlConfigurationLoader loader, ServerConfigImpl serverConfig) throws ConfigException {
        final Replication replication;
        try {
            replication = loader.create(Replication.class, KnownConfigurationTypes.REPLICATION, "Replication.xml");
        }
        catch (MissingResourceException e) {
            // A missing file is an expected case, so it is logged quietly and the method returns
            // before touching the configuration.
            log.debug(e.getMessage());
            return;
        }

        final ReplicationConfigImpl config = serverConfig.getReplication();
        if (replication.getQuorum() != null) {
            config.setQuorum(replication.getQuorum());
        }
        if (replication.getExternalHost() != null) {
            config.setExternalHost(replication.getExternalHost());
        }
        if (replication.getExternalPort() != null) {
            config.setExternalPort(replication.getExternalPort());
        }
        if (replication.getSessionReplication() != null) {
            config.getSessionReplication().setEnabled(replication.getSessionReplication().isEnabled());
        }
        if (replication.getConfigurationReplication() != null) {
            config.getConfigurationReplication().setEnabled(replication.getConfigurationReplication().isEnabled());
        }
        // Unlike the other elements, a topic-replication element sets the flag and replaces both
        // path sets outright instead of merging them. Wrapping the bound lists in new HashSets
        // drops duplicate paths and keeps the configuration apart from the lists.
        final Replication.TopicReplication topics = replication.getTopicReplication();
        if (topics != null) {
            final TopicReplicationConfig topicConfig = config.getTopicReplication();
            topicConfig.setEnabled(topics.isEnabled());
            topicConfig.setIncludedPaths(new HashSet<>(topics.getIncludePaths()));
            topicConfig.setExcludedPaths(new HashSet<>(topics.getExcludePaths()));
        }
    }
}
