package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * Numbers the topic specifications written to a persistence log, so that add
 * records can refer to a specification by its number.
 */
public interface PersistenceTopicSpecifications {

    /**
     * @param specification a specification
     * @return its number; negated if the specification is new, so that the
     * caller writes it before referring to it
     */
    int put(InternalTopicSpecification<?> specification);
}
