package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * States that a topic can be in. Topic have a standard life-cycle, but can
 * "jump" in to other states if changes occur on another cluster partition.
 */
public enum TopicState {

    /**
     * The topic exists only in a file topic store but is not recovered or in
     * partial recovery.
     */
    FILE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {

            // Re-adding a file-only topic follows the rules of a fresh add. REPLICA or
            // CLUSTER_RECOVERY on a non-replicated topic throws, and TOPIC_VIEW returns null.
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(
                OperationType operationType) throws IllegalStateException {
            // Recovery updates keep the state and an application update promotes the topic to
            // APPLICATION. REPLICA, CLUSTER_RECOVERY, FANOUT and TOPIC_VIEW updates throw.
            if (operationType == OperationType.FILE_RECOVERY)  {
                return this;
            }
            if (operationType == OperationType.APPLICATION) {
                return APPLICATION;
            }

            throw new IllegalStateException(
                    "Invalid update of " + this + " topic by " + operationType);
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }

        @Override
        public boolean requiresFileMappingRecord() {
            return true;
        }
    },

    /**
     * The topic exists only in a file topic store but is not recovered or in
     * partial recovery. It is also in a blocked state until recovery is completed.
     */
    FILE_BLOCKED {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {

            // As for FILE, a re-add is treated like a fresh add.
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(
                OperationType operationType) throws IllegalStateException {
            // Unlike FILE, an application update gets null and no promotion to APPLICATION, so the
            // state stays blocked.
            if (operationType == OperationType.FILE_RECOVERY)  {
                return this;
            }
            if (operationType == OperationType.APPLICATION) {
                // File stored topic updates held
                return null;
            }

            throw new IllegalStateException(
                    "Invalid update of " + this + " topic by " + operationType);
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }

        @Override
        public boolean requiresFileMappingRecord() {
            return true;
        }
    },

    /**
     * The topic has been updated possibly on multiple servers. Updates should
     * be ignored. The topic has potential conflict.
     */
    STALE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {

            // A stale topic can be re-established only by a cluster recovery, replica or fanout
            // add. An APPLICATION, FILE_RECOVERY or TOPIC_VIEW add is not applicable.
            switch (operationType) {
            case CLUSTER_RECOVERY:
                return CLUSTER;

            case REPLICA:
                return REPLICA;

            case FANOUT:
                return FANOUT;

            default:
                return null;
            }
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType)
                throws IllegalStateException {

            // Application and file-recovery updates are ignored, not rejected. Any other update
            // type throws.
            if (operationType == OperationType.APPLICATION
                    || operationType == OperationType.FILE_RECOVERY) {
                return null;
            }

            throw new IllegalStateException(
                    "Invalid update of " + this + " topic by " + operationType);
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            // An APPLICATION remove is refused here, unlike in the APPLICATION and CLUSTER states.
            return operationType == OperationType.REPLICA
                    || operationType == OperationType.CLUSTER_RECOVERY
                    || operationType == OperationType.FANOUT;
        }
    },

    /**
     * The topic is a replica has been updated from other servers.
     */
    REPLICA {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {

            if (operationType == OperationType.REPLICA) {
                return this;
            }
            if (operationType == OperationType.FANOUT) {
                return FANOUT;
            }
            return null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType)
                throws IllegalStateException {

            // The first replica update moves the topic to REPLICA_UPDATED. No transition from
            // REPLICA_UPDATED leads back to REPLICA.
            if (operationType == OperationType.REPLICA) {
                return REPLICA_UPDATED;
            }
            if (operationType == OperationType.APPLICATION
                    || operationType == OperationType.FILE_RECOVERY) {
                return null;
            }

            throw new IllegalStateException(
                    "Invalid update of " + this + " topic by " + operationType);
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return operationType == OperationType.REPLICA
                    || operationType == OperationType.CLUSTER_RECOVERY
                    || operationType == OperationType.FANOUT;
        }
    },

    /**
     * The topic is a replica that has been updated.
     */
    REPLICA_UPDATED {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {

            // Unlike REPLICA, a further REPLICA add is not applicable once the topic has been
            // updated.
            if (operationType == OperationType.FANOUT) {
                return FANOUT;
            }
            return null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType)
                throws IllegalStateException {

            if (operationType == OperationType.REPLICA) {
                return this;
            }
            if (operationType == OperationType.APPLICATION
                    || operationType == OperationType.FILE_RECOVERY) {
                return null;
            }

            throw new IllegalStateException(
                    "Invalid update of " + this + " topic by " + operationType);
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return operationType == OperationType.REPLICA
                    || operationType == OperationType.CLUSTER_RECOVERY
                    || operationType == OperationType.FANOUT;
        }
    },

    /**
     * The topic has been added locally on a server for replication to
     * other servers.
     */
    APPLICATION {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {

            if (operationType == OperationType.APPLICATION) {
                return this;
            }
            if (operationType == OperationType.FANOUT) {
                return FANOUT;
            }
            return null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType)
                throws IllegalStateException {

            // Only FANOUT and TOPIC_VIEW updates throw. REPLICA, CLUSTER_RECOVERY and
            // FILE_RECOVERY updates return null.
            if (operationType == OperationType.APPLICATION) {
                return this;
            }
            if (operationType == OperationType.FANOUT
                    || operationType == OperationType.TOPIC_VIEW) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            // A REPLICA operation cannot remove a locally added topic.
            return operationType == OperationType.APPLICATION
                    || operationType == OperationType.CLUSTER_RECOVERY
                    || operationType == OperationType.FANOUT;
        }
    },

    /**
     * The topic has been added during cluster recovery.
     */
    CLUSTER {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {

            // An application add or update takes over a cluster-recovered topic and moves it to
            // APPLICATION.
            if (operationType == OperationType.APPLICATION) {
                return APPLICATION;
            }
            if (operationType == OperationType.FANOUT) {
                return FANOUT;
            }
            return null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType)
                throws IllegalStateException {

            if (operationType == OperationType.CLUSTER_RECOVERY) {
                return this;
            }
            if (operationType == OperationType.APPLICATION) {
                return APPLICATION;
            }
            if (operationType == OperationType.FANOUT
                    || operationType == OperationType.TOPIC_VIEW) {
                throw new IllegalStateException(
                        "Invalid update of " + this + " topic by " + operationType);
            }

            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return operationType == OperationType.APPLICATION
                    || operationType == OperationType.CLUSTER_RECOVERY
                    || operationType == OperationType.FANOUT;
        }

        @Override
        public boolean requiresClusterMappingRecord() {
            return true;
        }
    },
    /**
     * The topic was created for a fanned out session.
     */
    FANOUT {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType, TopicType topicType, boolean isReplicated) {
            // A fanout topic can be re-added only by FANOUT and, below, removed only by FANOUT.
            return operationType == OperationType.FANOUT ? this : null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) throws IllegalStateException {
            // TOPIC_VIEW is the only update that throws. FANOUT keeps the state and every other
            // type returns null.
            if (operationType == OperationType.TOPIC_VIEW) {
                throw new IllegalStateException(
                    "Invalid update of " + this + " topic by " + operationType);
            }
            if (operationType == OperationType.FANOUT) {
                return this;
            }

            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return operationType == OperationType.FANOUT;
        }
    },

    /**
     * A reference to a topic that is known.
     */
    REFERENCE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // Re-adding a known reference gives the state a fresh add would give, with the same
            // exceptions for non-replicated topics.
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType)
                throws IllegalStateException {
            // Updates never change a reference state and never throw.
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }

        @Override
        public boolean isReference() {
            return true;
        }

    },

    /**
     * A reference to a topic that is known but unpublished.
     */
    UNPUBLISHED_REFERENCE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            return toInitialTopicState(operationType, topicType, isReplicated);
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) {
            return null;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }

        @Override
        public boolean isReference() {
            return true;
        }

    },

    /**
     * Is a local reference to a topic that is remote to the tree server (partition node).
     */
    REMOTE {
        @Override
        public TopicState nextOnAddExists(
                OperationType operationType,
                TopicType topicType,
                boolean isReplicated) {
            // A remote topic is never changed by an add. It keeps REMOTE on every update without
            // throwing, and any operation can remove it.
            return null;
        }

        @Override
        public TopicState nextOnUpdate(OperationType operationType) {
            return this;
        }

        @Override
        public boolean canBeRemovedBy(OperationType operationType) {
            return true;
        }
    };

    /**
     * toByte returns the bimap code. Map-only codes decode but are never produced. For example,
     * FILE encodes as 1 while 1 and 2 both decode to FILE, and 5, 11 and 21 all decode to STALE,
     * which encodes as 5.
     */
    private static final EnumConverter<TopicState> CONVERTER;

    static {
        // Byte codes are not in enum order; some states also accept extra codes
        CONVERTER = new EnumConverter.Builder<>(TopicState.class)
            .bimap(1, FILE)
            .map(2, FILE)
            .bimap(3, FILE_BLOCKED)
            .map(4, FILE_BLOCKED)
            .bimap(5, STALE)
            .bimap(6, REPLICA)
            .bimap(7, APPLICATION)
            .map(8, APPLICATION)
            .bimap(9, CLUSTER)
            .bimap(10, FANOUT)
            .map(11, STALE)
            .bimap(14, REPLICA_UPDATED)
            .bimap(16, REFERENCE)
            .map(17, REFERENCE)
            .bimap(18, UNPUBLISHED_REFERENCE)
            .map(19, UNPUBLISHED_REFERENCE)
            .bimap(20, REMOTE)
            .map(21, STALE)
            .build();
    }

    /**
     * @return the byte encoding of this enum value.
     */
    public final byte toByte() {
        // Changing a bimap code changes this output, so bytes produced earlier would decode
        // differently. Enum declaration order does not affect the encoding.
        return CONVERTER.toByte(this);
    }

    /**
     * Decode an enum value from a byte.
     *
     * @param byteValue a byte encoded value.
     * @return the enum value.
     */
    public static TopicState fromByte(byte byteValue) {
        return CONVERTER.fromByte(byteValue);
    }

    /**
     * Determine the next topic state when an {@code ADD_EXISTS} or
     * {@code ADD_DELTA_EXISTS} operation occurs.
     * <P>
     * Topics only exist on a single node, so both operations are included in
     * the same state transition.
     *
     * @param operationType
     *            the {@link OperationType}.
     * @param topicType
     *            the topic type, if the topic does not already exist.
     * @param isReplicated
     *            whether the topic is replicated, if the topic does not already
     *            exist.
     * @return the new topic state, or {@code null} if the operation is not
     *         applicable for this topic state.
     */
    public abstract TopicState nextOnAddExists(
            OperationType operationType,
            TopicType topicType,
            boolean isReplicated);

    /**
     * Determine the next topic state when an {@code UPDATE_EXISTS} or
     * {@code APPLY_DELTA_EXISTS} operation occurs.
     * <P>
     * Topics only exist on a single node, so both operations are included in
     * the same state transition.
     *
     * @param operationType
     *            the {@link OperationType}.
     * @return the new topic state, or {@code null} if the operation is not
     *         applicable for this topic state.
     * @throws IllegalStateException
     *             if the operation is completely prohibited for this topic
     *             state.
     */
    public abstract TopicState nextOnUpdate(
            OperationType operationType)
            throws IllegalStateException;

    /**
     * @param operationType
     *            the {@link OperationType} instigating the remove operation
     * @return {@code true} if the topic can be removed by the operator specified.
     */
    public abstract boolean canBeRemovedBy(OperationType operationType);

    /**
     * @return whether this is a reference state
     */
    public boolean isReference() {
        return false;
    }

    /**
     * @return {@code true} if topics in this state require a file store mapping
     */
    public boolean requiresFileMappingRecord() {
        return false;
    }

    /**
     * @return {@code true} if topics in this state require a cluster mapping
     */
    public boolean requiresClusterMappingRecord() {
        // By default a file mapping implies a cluster mapping. FILE and FILE_BLOCKED therefore
        // need both, while CLUSTER overrides this to need only the cluster mapping.
        return requiresFileMappingRecord();
    }

    /**
     * @return {@code true} if the added topic has no local subscriptions or value
     */
    public boolean isUnpublishedReference() {
        return this == UNPUBLISHED_REFERENCE;
    }

    private static TopicState toInitialTopicState(
            OperationType operationType,
            TopicType topicType,
            boolean isReplicated) {

        // Shared by initialTopicState, which rejects a null result, and by the FILE, FILE_BLOCKED
        // and reference states on re-add, where null means not applicable.
        switch (operationType) {
        case CLUSTER_RECOVERY:
            // Cluster recovery and replica adds are valid only for replicated topics. Otherwise
            // this throws, even when reached from nextOnAddExists.
            if (!isReplicated) {
                throw new IllegalStateException(
                        "CLUSTER_RECOVERY operation for non-replicated topic");
            }
            return CLUSTER;

        case REPLICA:
            if (!isReplicated) {
                throw new IllegalStateException(
                        "REPLICA operation for non-replicated topic");
            }
            return REPLICA;

        case FANOUT:
            return FANOUT;

        case APPLICATION:
            return APPLICATION;

        case FILE_RECOVERY:
            // Replicated and time series topics start blocked
            if (!isReplicated && topicType != TopicType.TIME_SERIES) {
                return TopicState.FILE;
            }
            return TopicState.FILE_BLOCKED;

        // TOPIC_VIEW, and any operation type not listed, gives null.
        case TOPIC_VIEW:
        default:
            return null;
        }
    }

    /**
     * Determine the initial topic state when an operation that adds a topic
     * occurs.
     *
     * @param operationType
     *            the {@link OperationType}.
     * @param topicType
     *            the topic type.
     * @param isReplicated
     *            whether the topic is replicated.
     * @return the new topic state.
     * @throws IllegalStateException
     *             if the operation is completely invalid.
     */
    public static TopicState initialTopicState(
            OperationType operationType,
            TopicType topicType,
            boolean isReplicated) {

        TopicState result =
                toInitialTopicState(operationType, topicType, isReplicated);
        // Unlike nextOnAddExists, a fresh add has no prior state to keep, so an unsupported
        // operation type such as TOPIC_VIEW is an error.
        if (result == null) {
            throw new IllegalStateException(
                    "Invalid operation type " + operationType);
        }
        return result;
    }
}
