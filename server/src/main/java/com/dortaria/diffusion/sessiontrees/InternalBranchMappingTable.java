package com.dortaria.diffusion.sessiontrees;

/**
 * InternalBranchMappingTable.
 */
public class InternalBranchMappingTable {
}
