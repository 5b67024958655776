package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request to set and remove properties of a session.
 */
@Immutable
public final class SetSessionPropertiesRequest extends AbstractSessionIdRequest {

    private final Map<String, String> overwriteProperties;
    private final List<String> removeProperties;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param overwriteProperties the overwrite properties
     * @param removeProperties the remove properties
     */
    public SetSessionPropertiesRequest(InternalSessionId sessionId, Map<String, String> overwriteProperties, List<String> removeProperties) {
        super(sessionId);
        this.overwriteProperties = overwriteProperties;
        this.removeProperties = removeProperties;
    }

    /**
     * @return the overwrite properties
     */
    public Map<String, String> getOverwriteProperties() {
        return overwriteProperties;
    }

    /**
     * @return the remove properties
     */
    public List<String> getRemoveProperties() {
        return removeProperties;
    }

    @Override
    public String toString() {
        return "SetSessionPropertiesRequest[" + "sessionId=" + getSessionId() + ", " + "overwriteProperties=" + overwriteProperties + ", " + "removeProperties=" + removeProperties + ']';
    }
}
