package com.dortaria.diffusion.sessiontrees;

/**
 * InternalBranchMapping.
 */
public class InternalBranchMapping {
}
