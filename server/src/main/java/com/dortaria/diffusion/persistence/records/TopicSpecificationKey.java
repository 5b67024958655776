package com.dortaria.diffusion.persistence.records;

import net.jcip.annotations.Immutable;

/**
 * Identifies a topic specification in the persistence store.
 */
@Immutable
public final class TopicSpecificationKey {

    private final int storeId;
    private final int specificationId;

    /**
     * Constructor.
     *
     * @param storeId the store identifier
     * @param specificationId the specification identifier
     */
    public TopicSpecificationKey(int storeId, int specificationId) {
        this.storeId = storeId;
        this.specificationId = specificationId;
    }

    /** @return the store identifier */
    public int getStoreId() {
        return storeId;
    }

    /** @return the specification identifier */
    public int getSpecificationId() {
        return specificationId;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TopicSpecificationKey &&
            storeId == ((TopicSpecificationKey) o).storeId &&
            specificationId == ((TopicSpecificationKey) o).specificationId;
    }

    @Override
    public int hashCode() {
        return 31 * storeId + specificationId;
    }

    @Override
    public String toString() {
        return storeId + "." + specificationId;
    }
}
