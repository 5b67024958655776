package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.clients.Client;

import java.util.Collection;
import java.util.Map;

/**
 * The session properties of a client at one moment. Instances are replaced,
 * not changed, when the properties change.
 */
public interface SessionProperties {

    /**
     * @return the client the properties belong to, or {@code null}
     */
    Client getClient();

    /**
     * @param key the property key
     * @return the value, or {@code null} if the property is not set
     */
    String getProperty(String key);

    /**
     * @return all properties
     */
    Map<String, String> getAllProperties();

    /**
     * Leaves properties out. {@code "*F"} leaves out every fixed property,
     * {@code "*U"} every user property and any other entry the property of
     * that key.
     *
     * @param excluded the properties to leave out
     * @return all properties but the excluded ones
     */
    Map<String, String> getAllPropertiesExcluding(Collection<String> excluded);

    /**
     * Selects properties. {@code "*F"} selects every fixed property,
     * {@code "*U"} every user property and any other entry the property of
     * that key.
     *
     * @param required the required keys
     * @return the selected properties
     */
    Map<String, String> getProperties(Collection<String> required);
}
