package com.dortaria.diffusion.persistence.file;

/**
 * BranchMappingTableFileStoreImpl.
 */
public class BranchMappingTableFileStoreImpl {
}
