package com.dortaria.diffusion.persistence.file;

/**
 * FileRecordFactories.
 */
public interface FileRecordFactories {
}
