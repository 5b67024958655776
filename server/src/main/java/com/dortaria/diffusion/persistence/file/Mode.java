package com.dortaria.diffusion.persistence.file;

/**
 * Mode.
 */
public enum Mode {
}
