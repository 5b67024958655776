package com.dortaria.diffusion.sessionlocks;

/**
 * GlobalSessionLocks.
 */
public interface GlobalSessionLocks {
}
