package com.dortaria.diffusion.persistence.records;

/**
 * RemoveSerialisedObjectRecord.
 */
public class RemoveSerialisedObjectRecord {
}
