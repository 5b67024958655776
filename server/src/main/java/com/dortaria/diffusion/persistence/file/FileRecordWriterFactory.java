package com.dortaria.diffusion.persistence.file;

/**
 * FileRecordWriterFactory.
 */
public interface FileRecordWriterFactory {
}
