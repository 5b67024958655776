package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * Key made up of a type and a name.
 */
@Immutable
public final class SerialisedKey {
    /** Types of key */
    public enum Type {
        /** Security store */
        SECURITY_STORE,
        /** Topic view */
        TOPIC_VIEW,
        /** Session metric collector */
        SESSION_METRIC_COLLECTOR,
        /** Topic metric collector */
        TOPIC_METRIC_COLLECTOR,
        /** Security store update */
        SECURITY_STORE_UPDATE,
        /** Remote server */
        REMOTE_SERVER,
        /** Gateway client */
        GATEWAY_CLIENT,
        /** Branch mapping table */
        BRANCH_MAPPING_TABLE,
        /** Metric alert */
        METRIC_ALERT
    }

    private final Type theType;
    private final String theName;

    /**
     * Constructor.
     *
     * @param type The serialised key type as one of the enum types.
     * @param name The name of the keyed object
     */
    public SerialisedKey(Type type, String name) {
        theType = type;
        theName = name;
    }

    /**
     * Get the key type.
     *
     * @return  the key type
     */
    public Type getType() {
        return theType;
    }

    /**
     * Get the key name.
     *
     * @return  the key name
     */
    public String getName() {
        return theName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null name makes hashCode and equals throw NullPointerException, because the
        // constructor does not check its arguments.
        result = prime * result + theName.hashCode();
        result = prime * result + theType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SerialisedKey other = (SerialisedKey) obj;
        // The type is compared by identity, which is exact for enum constants; the name is
        // compared by value.
        return theType == other.theType && theName.equals(other.theName);
    }

    @Override
    public String toString() {
        // For example, type TOPIC_VIEW with name "a/b" gives "TOPIC_VIEW.a/b".
        return theType + "." + theName;
    }
}
