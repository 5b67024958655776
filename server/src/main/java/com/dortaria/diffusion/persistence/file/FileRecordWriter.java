package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.FileRecord;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Writes records to an output file.
 *
 */
public interface FileRecordWriter extends Closeable {

    /**
     * Write a record synchronously.
     * <P>
     * Should record ordering be important to the caller, it should wait for the future returned by {@link
     * #writeAsync(FileRecord)} before calling this method.
     *
     * @param record the record
     */
    void write(FileRecord record) throws IOException;

    /**
     * Size of the file, including headers and data not yet flushed to disk.
     *
     * @return the file size
     */
    long currentFileSize();

    /**
     * Write a record asynchronously.
     * <P>
     * A record being written is buffered; the writer flushes that buffer to disk asynchronously. The returned
     * future completes with {@code null} when the record has been written.
     *
     * @param record the record
     *
     * @see #waitForFuture(Future)
     */
    CompletableFuture<Void> writeAsync(FileRecord record);

    /**
     * Blocks until a future from {@link #writeAsync(FileRecord)} (or {@link #closeAsync()}) has completed.
     * <P>
     * This generally should be preferred over calling {@link Future#get()}, as it translates exceptions
     * from the future into clean exceptions.
     *
     * @param future the future
     *
     * @throws IOException if the operation throws an I/O exception
     */
    void waitForFuture(Future<?> future) throws IOException;

    /**
     * Blocking form of closeAsync(). Pending writes get a chance to complete first. Writes
     * requested after closing fail instead of being written.
     */
    @Override
    void close() throws IOException;

    /**
     * Asynchronously close the channel and prevent any further writes.
     * <P>
     * The channel is closed as soon as all pending writes complete. Once the returned future is complete, the channel
     * will not be kept open by this object.
     *
     * @return a future that completes when all pending writes complete (normally or exceptionally), or an already
     * completed future if this writer is already closed
     */
    CompletableFuture<Void> closeAsync();
}
