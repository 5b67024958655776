package com.dortaria.diffusion.clients.properties.parser;

import com.dortaria.diffusion.clients.properties.SessionProperties;

import com.googlecode.cqengine.attribute.Attribute;

/**
 * Supplies the query attribute for a session property.
 */
@FunctionalInterface
public interface CQSessionPropertyAttributeProvider {

    /**
     * @param propertyName the property key
     * @return the attribute, or {@code null} if the key is not a valid
     * property key
     */
    Attribute<SessionProperties, String> getAttribute(String propertyName);
}
