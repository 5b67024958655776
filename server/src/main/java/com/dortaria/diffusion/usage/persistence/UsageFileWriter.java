package com.dortaria.diffusion.usage.persistence;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes a usage file: a header line, record lines, and a footer line that
 * holds the count and CRC-32 of the record lines.
 */
public interface UsageFileWriter {

    /**
     * @param header the header line
     * @throws IOException if it cannot be written
     */
    void writeHeader(String header) throws IOException;

    /**
     * @param record a record line
     * @return true if the file has reached its size limit
     * @throws IOException if it cannot be written
     */
    boolean write(String record) throws IOException;

    /**
     * Write the footer line and close the file.
     *
     * @param footer the footer line
     * @throws IOException if it cannot be written
     */
    void close(String footer) throws IOException;

    /**
     * Close and delete the file.
     *
     * @throws IOException if it cannot be deleted
     */
    void delete() throws IOException;

    /**
     * @return the number of record lines written
     */
    int getCount();

    /**
     * @return the CRC-32 of the record lines written
     */
    long getChecksum();

    /**
     * @return the path of the file
     */
    Path getPath();

    /**
     * @return the name of the file
     */
    String getFileName();
}
