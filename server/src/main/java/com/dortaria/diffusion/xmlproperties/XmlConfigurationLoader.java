package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.xmlproperties.builtinschemas.ConfigurationType;

import java.io.File;

/**
 * Reads configuration files into the classes that describe them.
 */
public interface XmlConfigurationLoader {

    /**
     * Reads a configuration file found by name: in the configuration directory, or else as a
     * resource.
     *
     * @param <T> the type of the root element
     * @param rootType the class of the root element
     * @param configurationType the kind of configuration, for messages
     * @param name the file name
     * @return the configuration read
     * @throws MissingResourceException if there is no such file
     * @throws ConfigException if the file cannot be read or is not valid
     */
    <T> T create(Class<T> rootType, ConfigurationType configurationType, String name)
        throws MissingResourceException, ConfigException;

    /**
     * Reads a configuration file.
     *
     * @param <T> the type of the root element
     * @param rootType the class of the root element
     * @param configurationType the kind of configuration, for messages
     * @param file the file
     * @return the configuration read
     * @throws MissingResourceException if there is no such file
     * @throws ConfigException if the file cannot be read or is not valid
     */
    <T> T create(Class<T> rootType, ConfigurationType configurationType, File file)
        throws MissingResourceException, ConfigException;
}
