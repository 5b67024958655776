package com.dortaria.diffusion.persistence;

/**
 * PersistenceTopicSpecifications.
 */
public interface PersistenceTopicSpecifications {
}
