package com.dortaria.diffusion.command.commands.control.client;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request to set and remove properties of the sessions that a filter selects.
 */
@Immutable
public final class SetSessionPropertiesFilterRequest {

    private final String filter;
    private final Map<String, String> overwriteProperties;
    private final List<String> removeProperties;

    /**
     * Constructor.
     *
     * @param filter the filter
     * @param overwriteProperties the overwrite properties
     * @param removeProperties the remove properties
     */
    public SetSessionPropertiesFilterRequest(String filter, Map<String, String> overwriteProperties, List<String> removeProperties) {
        this.filter = filter;
        this.overwriteProperties = overwriteProperties;
        this.removeProperties = removeProperties;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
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
        return "SetSessionPropertiesFilterRequest[" + "filter=" + filter + ", " + "overwriteProperties=" + overwriteProperties + ", " + "removeProperties=" + removeProperties + ']';
    }
}
