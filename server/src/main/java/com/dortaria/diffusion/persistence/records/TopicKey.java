package com.dortaria.diffusion.persistence.records;

import net.jcip.annotations.Immutable;

/**
 * Identifies a topic in the persistence store: the store that added it and
 * its identifier in that store.
 */
@Immutable
public final class TopicKey {

    private final int storeId;
    private final int topicId;

    /**
     * Constructor.
     *
     * @param storeId the store identifier
     * @param topicId the topic identifier
     */
    public TopicKey(int storeId, int topicId) {
        this.storeId = storeId;
        this.topicId = topicId;
    }

    /** @return the store identifier */
    public int getStoreId() {
        return storeId;
    }

    /** @return the topic identifier */
    public int getTopicId() {
        return topicId;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TopicKey && storeId == ((TopicKey) o).storeId && topicId == ((TopicKey) o).topicId;
    }

    @Override
    public int hashCode() {
        return 31 * storeId + topicId;
    }

    @Override
    public String toString() {
        return storeId + "." + topicId;
    }
}
