package com.dortaria.diffusion.command.commands.control.client;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The properties of a session, or the news that there is no such session.
 */
@Immutable
public final class GetSessionPropertiesResult {

    /**
     * The result for a session that does not exist.
     */
    public static final GetSessionPropertiesResult NO_SUCH_SESSION = new GetSessionPropertiesResult(null);

    private final Map<String, String> properties;

    private GetSessionPropertiesResult(Map<String, String> properties) {
        this.properties = properties == null ? null : Collections.unmodifiableMap(properties);
    }

    /**
     * @param properties the session's properties
     * @return the result
     */
    public static GetSessionPropertiesResult createResult(Map<String, String> properties) {
        return new GetSessionPropertiesResult(properties);
    }

    /**
     * @return the session's properties, or null if there is no such session
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return properties == null ? "GetSessionPropertiesResult[no such session]" : "GetSessionPropertiesResult" + properties;
    }
}
