package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.datatypes.DataTypeConverterSingleton;

import java.util.List;
import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Reads the configuration files and applies them to the server configuration: Server.xml first,
 * so that the queues and thread pools that connectors name exist, then WebServers.xml, for the web
 * servers that connectors name, then Connectors.xml, then Replication.xml.
 */
@Immutable
public final class ApplyConfiguration {

    /**
     * Applies one configuration file to the server configuration.
     */
    interface Configurator {

        /**
         * Reads a configuration file and applies it. A missing file leaves the configuration as
         * it is.
         *
         * @param loader the loader of configuration files
         * @param serverConfig the server configuration
         * @throws ConfigException if the file is not valid or a value is rejected
         */
        void configure(XmlConfigurationLoader loader, ServerConfigImpl serverConfig) throws ConfigException;
    }

    private static final List<Configurator> CONFIGURATORS = List.of(
        new ApplyServerConfiguration(),
        new ApplyWebServersConfiguration(),
        new ApplyConnectorsConfiguration(),
        new ApplyReplicationConfiguration());

    private final XmlConfigurationLoader loader;

    /**
     * Constructor.
     *
     * @param loader the loader of configuration files
     */
    public ApplyConfiguration(XmlConfigurationLoader loader) {
        this.loader = loader;
    }

    /**
     * Applies the configuration files to the server configuration.
     *
     * @param serverConfig the server configuration
     * @param properties the bootstrap properties, which configuration values can refer to as
     *        {@code ${name}}; they take precedence over the variables of Env.xml
     * @throws ConfigException if a file is not valid or a value is rejected
     */
    public void configureServer(ServerConfigImpl serverConfig, Properties properties) throws ConfigException {
        DataTypeConverterSingleton.set(DataTypeConverterSingleton.get().withVariables(properties));
        for (Configurator configurator : CONFIGURATORS) {
            configurator.configure(loader, serverConfig);
        }
    }
}
