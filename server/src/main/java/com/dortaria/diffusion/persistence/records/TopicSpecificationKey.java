package com.dortaria.diffusion.persistence.records;

/**
 * TopicSpecificationKey.
 */
public class TopicSpecificationKey {
}
