package com.dortaria.diffusion.sessiontrees;

/**
 * SessionTreeBranchList.
 */
public class SessionTreeBranchList {
}
