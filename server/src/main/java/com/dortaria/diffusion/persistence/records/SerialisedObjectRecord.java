package com.dortaria.diffusion.persistence.records;

/**
 * SerialisedObjectRecord.
 */
public interface SerialisedObjectRecord {
}
