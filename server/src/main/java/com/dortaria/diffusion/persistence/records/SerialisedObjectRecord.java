package com.dortaria.diffusion.persistence.records;

/**
 * A record of a store of serialised objects.
 */
public interface SerialisedObjectRecord extends FileRecord {
}
