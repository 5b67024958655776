package com.dortaria.diffusion.command.commands.gateway;

import net.jcip.annotations.Immutable;

/**
 * Identifies a gateway client: its type and its ID.
 */
@Immutable
public final class GatewayClientKey {

    private static final char SEPARATOR = '/';

    private final String type;
    private final String id;

    /**
     * Constructor.
     *
     * @param type the type
     * @param id the id
     */
    public GatewayClientKey(String type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the key as a string, which {@link #fromString(String)} reads back
     */
    public String toStringKey() {
        return type + SEPARATOR + id;
    }

    /**
     * @param key a key written by {@link #toStringKey()}
     * @return the key
     * @throws IllegalArgumentException if the string is not a key
     */
    public static GatewayClientKey fromString(String key) {
        final int i = key.indexOf(SEPARATOR);
        if (i < 0) {
            throw new IllegalArgumentException("Not a gateway client key: " + key);
        }
        return new GatewayClientKey(key.substring(0, i), key.substring(i + 1));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GatewayClientKey &&
            type.equals(((GatewayClientKey) obj).type) && id.equals(((GatewayClientKey) obj).id);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return "GatewayClientKey[" + "type=" + type + ", " + "id=" + id + ']';
    }
}
