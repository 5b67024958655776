package com.dortaria.diffusion.clients.properties;

import com.googlecode.cqengine.attribute.SimpleNullableAttribute;
import com.googlecode.cqengine.query.option.QueryOptions;

/**
 * Indexes sessions by the value of one session property.
 */
public final class SingleValuePropertyAttribute extends SimpleNullableAttribute<SessionProperties, String> {

    private final String key;

    /**
     * Constructor.
     *
     * @param key the session property key
     */
    public SingleValuePropertyAttribute(String key) {
        super(SessionProperties.class, String.class, key);
        this.key = key;
    }

    @Override
    public String getValue(SessionProperties properties, QueryOptions queryOptions) {
        return properties.getProperty(key);
    }
}
