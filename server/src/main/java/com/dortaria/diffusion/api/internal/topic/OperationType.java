package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * What caused a change to the topic tree. The topic state machine and the licence limits depend
 * on it, and it is recorded with each persisted change.
 */
public enum OperationType {
    /**
     * A request of an application: a client session or server code.
     */
    APPLICATION,

    /**
     * A topic view creating or removing its reference topics.
     */
    TOPIC_VIEW,

    /**
     * A topic view applying a change at once rather than after its delay.
     */
    TOPIC_VIEW_IMMEDIATE,

    /**
     * Fan-out copying the topics of another server.
     */
    FANOUT,

    /**
     * Restoring topics from the persistence files when the server starts.
     */
    FILE_RECOVERY,

    /**
     * Handing topics restored from the persistence files to the cluster.
     */
    FILE_TO_CLUSTER,

    /**
     * Restoring topics from the cluster after this server took over their partition.
     */
    CLUSTER_RECOVERY,

    /**
     * Maintaining the copy of a topic whose partition another server owns.
     */
    REPLICA;

    /**
     * Codes fit in four bits, as persistence records store them beside the topic state.
     */
    private static final EnumConverter<OperationType> CONVERTER =
        new EnumConverter.Builder<>(OperationType.class)
            .bimap(1, APPLICATION)
            .bimap(2, TOPIC_VIEW)
            .bimap(3, TOPIC_VIEW_IMMEDIATE)
            .bimap(4, FANOUT)
            .bimap(5, FILE_RECOVERY)
            .bimap(6, FILE_TO_CLUSTER)
            .bimap(7, CLUSTER_RECOVERY)
            .bimap(8, REPLICA)
            .build();

    /**
     * @return the code of this operation type in persistence records, from 1 to 15
     */
    public byte toByte() {
        return CONVERTER.toByte(this);
    }

    /**
     * @param code the code of an operation type in a persistence record
     * @return the operation type
     * @throws IllegalArgumentException if the code names no operation type
     */
    public static OperationType fromByte(byte code) {
        return CONVERTER.fromByte(code);
    }
}
