package com.dortaria.diffusion.persistence.serialisers;

/**
 * Mode.
 */
public enum Mode {
}
