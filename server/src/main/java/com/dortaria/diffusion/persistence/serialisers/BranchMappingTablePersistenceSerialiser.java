package com.dortaria.diffusion.persistence.serialisers;

/**
 * BranchMappingTablePersistenceSerialiser.
 */
public interface BranchMappingTablePersistenceSerialiser {
}
