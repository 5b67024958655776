package com.dortaria.diffusion.command.commands.control.client;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The outcome of setting a session's properties: the earlier values of the properties that changed, and the properties that were added.
 */
@Immutable
public final class SetSessionPropertiesResult {

    private final Map<String, String> changedProperties;
    private final List<String> addedProperties;

    /**
     * Constructor.
     *
     * @param changedProperties the changed properties
     * @param addedProperties the added properties
     */
    private SetSessionPropertiesResult(Map<String, String> changedProperties, List<String> addedProperties) {
        this.changedProperties = changedProperties;
        this.addedProperties = addedProperties;
    }

    /**
     * @return the changed properties
     */
    public Map<String, String> getChangedProperties() {
        return changedProperties;
    }

    /**
     * @return the added properties
     */
    public List<String> getAddedProperties() {
        return addedProperties;
    }

    /**
     * @param changedProperties the earlier values of the properties that changed
     * @param addedProperties the properties that were added
     * @return the result
     */
    public static SetSessionPropertiesResult createResult(
        Map<String, String> changedProperties,
        List<String> addedProperties) {
        return new SetSessionPropertiesResult(changedProperties, addedProperties);
    }

    @Override
    public String toString() {
        return "SetSessionPropertiesResult[" + "changedProperties=" + changedProperties + ", " + "addedProperties=" + addedProperties + ']';
    }
}
