package com.dortaria.diffusion.persistence.records;

/**
 * AddAndSetTopicRecord.
 */
public class AddAndSetTopicRecord {
}
