package com.dortaria.diffusion.persistence.records;

/**
 * A record that can be written to a persistence file, identified by its
 * type.
 */
public interface FileRecord {

    /**
     * Record types.
     */
    public static enum Type {
        TOPIC_SPECIFICATION,
        ADD_TOPIC,
        ADD_AND_SET_TOPIC,
        REMOVE_TOPIC,
        UPDATE_TOPIC,

        ADD_SERIALISED_OBJECT,
        REMOVE_SERIALISED_OBJECT,
    }

    /**
     * Identifies the kind of record; each record class shown returns one fixed constant.
     */
    Type getType();
}
