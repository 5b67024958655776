package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.utils.PropertyUtils;

import com.googlecode.cqengine.attribute.MultiValueNullableAttribute;
import com.googlecode.cqengine.query.option.QueryOptions;

/**
 * Indexes sessions by each of the values of a session property that holds a
 * list, such as {@code $Roles}.
 */
public final class MultiValuePropertyAttribute extends MultiValueNullableAttribute<SessionProperties, String> {

    private final String key;

    /**
     * Constructor.
     *
     * @param key the session property key
     */
    public MultiValuePropertyAttribute(String key) {
        super(SessionProperties.class, String.class, key, true);
        this.key = key;
    }

    @Override
    public Iterable<String> getNullableValues(SessionProperties properties, QueryOptions queryOptions) {
        final String value = properties.getProperty(key);
        return value == null ? null : PropertyUtils.stringToSet(value);
    }
}
