package com.dortaria.diffusion.persistence.file;

/**
 * FileVersion.
 */
public enum FileVersion {
}
