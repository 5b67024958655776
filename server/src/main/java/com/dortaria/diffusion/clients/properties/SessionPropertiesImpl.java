package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An immutable copy of a client's session properties. Instances are compared
 * by identity, so that an index can hold one entry per update.
 */
@Immutable
final class SessionPropertiesImpl implements SessionProperties {

    private final Client client;
    private final Map<String, String> properties;

    /**
     * Constructor.
     *
     * @param client the client, may be {@code null}
     * @param properties the properties; copied
     */
    SessionPropertiesImpl(Client client, Map<String, String> properties) {
        this.client = client;
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    @Override
    public Client getClient() {
        return client;
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public Map<String, String> getAllProperties() {
        return properties;
    }

    @Override
    public Map<String, String> getAllPropertiesExcluding(Collection<String> excluded) {
        return select(excluded, false);
    }

    @Override
    public Map<String, String> getProperties(Collection<String> required) {
        return select(required, true);
    }

    /** The properties the keys name ("*F" every fixed one, "*U" every user one), or unless named those they don't. */
    private Map<String, String> select(Collection<String> keys, boolean named) {
        final boolean allFixed = keys.contains("*F");
        final boolean allUser = keys.contains("*U");
        final Map<String, String> result = new HashMap<>();
        properties.forEach((key, value) -> {
            final boolean fixed = PropertyUtils.isFixedSessionProperty(key);
            if ((fixed && allFixed || !fixed && allUser || keys.contains(key)) == named) {
                result.put(key, value);
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
