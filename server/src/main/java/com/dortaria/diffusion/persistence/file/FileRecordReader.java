package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.FileRecord;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the records of a persistence file.
 *
 * @param <R> the record type
 */
public interface FileRecordReader<R extends FileRecord> extends Closeable {

    /** @return the format version of the file */
    FileVersion getFileVersion();

    /** @return when the file was started, in milliseconds since the epoch */
    long getTimeStamp();

    /** @return the name of the server that wrote the file */
    String getServerName();

    /**
     * @return the next record, or {@code null} at the end of the file
     * @throws IOException if the file cannot be read
     */
    R readNext() throws IOException;
}
