package com.dortaria.diffusion.persistence.file;

/**
 * FileRecordReader.
 */
public interface FileRecordReader<T> {
}
