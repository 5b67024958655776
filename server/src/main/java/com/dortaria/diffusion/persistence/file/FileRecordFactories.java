package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.FileRecord;

import java.nio.file.Path;

/**
 * Creates the readers and writers of persistence files.
 */
public interface FileRecordFactories {

    /** @return the persistence directory */
    Path getPersistenceDirectoryPath();

    /**
     * @param recordClass the record type
     * @param <R> the record type
     * @return a reader factory with the default buffer size
     */
    <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> recordClass);

    /**
     * @param recordClass the record type
     * @param bufferSize the read buffer size
     * @param <R> the record type
     * @return a reader factory
     */
    <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> recordClass, int bufferSize);

    /** @return a writer factory */
    FileRecordWriterFactory createFileWriterFactory();

    /** @return the size at which a file is closed and a new one started */
    int getDefaultFileSize();

    /** @return the default read buffer size */
    int getDefaultReadBufferSize();
}
