package com.dortaria.diffusion.persistence.records;

/**
 * RemoveTopicRecord.
 */
public class RemoveTopicRecord {
}
