package com.dortaria.diffusion.xmlproperties.builtinschemas;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.ConnectionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.env.Env;
import com.dortaria.diffusion.xmlproperties.replication.Replication;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.webservers.WebServers;

import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * The kinds of configuration file that the server reads.
 */
public enum KnownConfigurationTypes implements ConfigurationType {
    /**
     * Server.xml: the server, its queues, thread pools and security.
     */
    SERVER("Server", Server.class),

    /**
     * Connectors.xml: the connectors on which the server accepts connections.
     */
    CONNECTORS("Connectors", Connectors.class),

    /**
     * WebServers.xml: the web servers that connectors name, with their services.
     */
    WEB_SERVERS("WebServers", WebServers.class),

    /**
     * A connection validation policy file named by a connector.
     */
    CONNECTION_VALIDATION_POLICY("ConnectionValidationPolicy", ConnectionValidationPolicies.class),

    /**
     * Env.xml: variables that the other files can refer to.
     */
    ENV("Env", Env.class),

    /**
     * An aliases file named by a virtual host.
     */
    ALIASES("Aliases", Aliases.class),

    /**
     * Replication.xml: what the servers of a cluster replicate.
     */
    REPLICATION("Replication", Replication.class);

    private final String name;

    private final Class<?> rootType;

    KnownConfigurationTypes(String name, Class<?> rootType) {
        this.name = name;
        this.rootType = rootType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getRootType() {
        return rootType;
    }

    /**
     * Creates a context that binds the root types of all the known kinds.
     *
     * @return the context
     * @throws ConfigException if the context cannot be created
     */
    public static JAXBContext createJAXBContext() throws ConfigException {
        try {
            return JAXBContext.newInstance(
                Arrays.stream(values()).map(ConfigurationType::getRootType).toArray(Class<?>[]::new));
        }
        catch (JAXBException e) {
            throw new ConfigException("Unable to create the configuration binding", e);
        }
    }
}
