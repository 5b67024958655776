package com.dortaria.diffusion.persistence.file;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Creates writers of persistence files.
 */
public interface FileRecordWriterFactory {

    /**
     * @param path the file
     * @return a writer that writes each record through to the file
     * @throws IOException if the file cannot be opened
     */
    FileRecordWriter createFileWriter(Path path) throws IOException;

    /**
     * @param path the file
     * @return a writer whose writes may be buffered by the operating system
     * @throws IOException if the file cannot be opened
     */
    FileRecordWriter createAsyncFileWriter(Path path) throws IOException;
}
