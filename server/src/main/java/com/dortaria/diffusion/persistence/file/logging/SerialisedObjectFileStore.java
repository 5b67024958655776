package com.dortaria.diffusion.persistence.file.logging;

/**
 * SerialisedObjectFileStore.
 */
public interface SerialisedObjectFileStore<T> {
}
