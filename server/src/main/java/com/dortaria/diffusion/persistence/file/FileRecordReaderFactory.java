package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.FileRecord;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Creates instances of {@link FileRecordReader}.
 *
 */
public interface FileRecordReaderFactory<R extends FileRecord> {

    /**
     * @param filePath The path to the persistence file.
     * @param mode The {@link PersistenceRecordsIterator.Mode}.
     * @param discardResult The record to use as the discard result.
     * @return The record reader.
     * @throws IOException If the file cannot be accessed.
     */
    FileRecordReader<R> createFileReader(Path filePath, PersistenceRecordsIterator.Mode mode, R discardResult)
        throws IOException;

    /**
     * @param filePath The path to the persistence file.
     * @return The record reader.
     * @throws IOException If the file cannot be accessed.
     */
    default FileRecordReader<R> createFileReader(Path filePath)
        throws IOException {
        // Reads every record and passes null as the discard result.
        return createFileReader(filePath, PersistenceRecordsIterator.Mode.ALL_RECORDS, null);
    }
}
