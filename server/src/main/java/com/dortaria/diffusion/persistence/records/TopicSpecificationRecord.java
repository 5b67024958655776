package com.dortaria.diffusion.persistence.records;

/**
 * TopicSpecificationRecord.
 */
public class TopicSpecificationRecord {
}
