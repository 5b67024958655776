package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferDeserialiser;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link FileRecordWriter}.
 * <p>
 * Records are serialised into the byte buffer of the current {@link Batch}.
 * When a batch receives its first record, a write of the batch is scheduled
 * on the executor. The future of a {@link Batch} completes once its buffer
 * has been written to the channel.
 * The byte buffers are obtained from, and returned to, a pool of direct
 * byte buffers.
 */
@ThreadSafe
public final class FileRecordWriterImpl implements FileRecordWriter {
    /**
     * Used both for the header buffer and for the first batch, so the header must fit in this many
     * bytes.
     */
    private static final int INITIAL_BUFFER_SIZE = 1024;

    private static final Logger LOG = I18nLogger.getLogger(FileRecordWriterImpl.class);

    /**
     * Milliseconds that close waits for pending writes, read from a system property with a default
     * of 30 000.
     */
    private static final long CLOSE_TIMEOUT = Long.getLong("diffusion.file.close_timeout_ms", 30_000L);

    private final FileChannel theChannel;

    private final FileRecordByteBufferSerialiser theSerialiser;

    private final DirectByteBufferPool theBufferPool;

    private final Executor executor;

    @GuardedBy("this")
    private Batch currentBatch;

    @GuardedBy("this")
    private long position;

    /**
     * Constructor.
     *
     * @param path the path of the file to be written
     * @param serverName the name of the server writing this file. This is purely here for information.
     * @param bufferPool a pool of {@link ByteBuffer direct byte buffers}.
     * @param serialiser a serialiser for file records.
     * @param openOptions the open options for writing the file.
     * @param executor the executor to execute asynchronous write operations
     * @throws IOException if file to be written already exists, or file
     *         cannot be opened
     */
    public FileRecordWriterImpl(
            Path path,
            String serverName,
            DirectByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Set<? extends OpenOption> openOptions,
            Executor executor)
                    throws IOException {

        this(
                path,
                FileVersion.CURRENT_VERSION,
                serverName,
                INITIAL_BUFFER_SIZE,
                bufferPool,
                serialiser,
                openOptions,
                executor);
    }

    /**
     * Constructor with an explicit file version and initial buffer size.
     */
    FileRecordWriterImpl(
            Path path,
            FileVersion version,
            String serverName,
            int bufferSize,
            DirectByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Set<? extends OpenOption> openOptions,
            Executor executor)
                    throws IOException {

        // Checked before opening so that an existing file is refused rather than written into.
        if (Files.exists(path)) {
            throw new IOException("File " + path + " already exists");
        }

        this.executor = executor;
        this.theChannel = FileChannel.open(path, openOptions);

        this.theBufferPool = bufferPool;
        this.theSerialiser = serialiser;

        // The header is an int version, a long timestamp in milliseconds and the server name: 12
        // bytes plus the encoded name.
        final ByteBuffer buffer = theBufferPool.provide(bufferSize);
        try {
            buffer.putInt(version.asInt());
            buffer.putLong(System.currentTimeMillis());
            FileRecordByteBufferSerialiser.writeString(buffer, serverName);
            buffer.flip();
            writeCompletely(buffer);
            // After the loop the position equals the header length, so the reported file size
            // starts there.
            this.position = buffer.position();
        } catch (BufferOverflowException ex) {
            IOUtils.closeQuietly(this.theChannel);
            throw new IOException("Buffer size too small");
        } catch (IOException ex) {
            IOUtils.closeQuietly(this.theChannel);
            throw ex;
        } finally {
            theBufferPool.release(buffer);
        }

        currentBatch = new Batch(bufferSize);

        LOG.debug("Writing to persistence file {}", path);
    }

    @Override
    public void write(FileRecord record) throws IOException {
        // Blocks until the whole batch holding this record has been written.
        waitForFuture(
                writeAsync(record));
    }

    /**
     * Wait for / observe a future.
     *
     * @param result the future
     * @throws IOException wrapping any failures
     */
    private static void waitForFuture(Future<?> result) throws IOException {
        try {
            result.get();
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        } catch (ExecutionException e) {
            // An IOException cause is rethrown as is; any other cause is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                IOException ioe = (IOException) cause;
                DiffusionInterruptedException.ioException(ioe);
                throw ioe;
            }
            throw new IOException(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> writeAsync(FileRecord record) {
        // After close, callers get a failed future rather than an exception.
        if (currentBatch == null) {
            return CompletableFutures.failedFuture(new ClosedChannelException());
        }
        return currentBatch.put(record);
    }

    @Override
    public synchronized long currentFileSize() {
        return position;
    }

    /**
     * A single FileChannel write may take fewer bytes than remain, so it is repeated until the
     * buffer is drained.
     */
    private void writeCompletely(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            theChannel.write(buffer);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            CompletableFuture<Void> closeResult;
            // The lock is held only to detach the batch. Waiting must happen outside it, because
            // writeToDisk takes this lock and could not finish otherwise.
            synchronized (this) {
                if (currentBatch == null) {
                    return;
                }

                closeResult = currentBatch.close();
            }

            try {
                closeResult.get(CLOSE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            } catch (ExecutionException e) {
                throw new IOException(e.getCause());
            } catch (TimeoutException e) {
                throw new IOException("Failed to flush pending writes within " + CLOSE_TIMEOUT + " milliseconds");
            }
        } finally {
            // The channel is closed even when flushing fails or times out.
            theChannel.close();
        }
    }

    private ByteBuffer growBuffer(ByteBuffer old, FileRecord recorder) {
        final ByteBuffer larger = theBufferPool.provide(largerSize(old.capacity(), recorder));
        // The bytes written so far are copied across, so the new buffer keeps the same position
        // and the caller's byte count stays correct.
        old.flip();
        larger.put(old);
        theBufferPool.release(old);
        return larger;
    }

    private static int largerSize(int oldBufferSize, FileRecord recorder) {
        final int newBufferSize;
        if (recorder instanceof UpdateTopicRecord) {
            final int recordLength = FileRecordByteBufferDeserialiser.getRecordLength(((UpdateTopicRecord) recorder)
                    .getData().length());
            // Takes at least the record length before growing, e.g. old 1024 and record 4000 give
            // 6000, so one resize is enough.
            newBufferSize = expandedSize(Math.max(oldBufferSize, recordLength));
        } else {
            newBufferSize = expandedSize(oldBufferSize);
        }
        return newBufferSize;
    }

    private static int expandedSize(final int original) {
        // Grows by half, e.g. 1024 becomes 1536.
        return original + (original >> 1);
    }

    /**
     * An instance of {@link Batch} contains a byte buffer with a number of
     * records to write, and a future that completes when the batch is written
     * to disk.
     * <p>
     * To avoid lock ordering issues, the following locks should be acquired in
     * the given order:
     * <ol>
     * <li>The {@link FileRecordWriterImpl#theChannel}</li>
     * <li>Any lock on the {@link FileRecordWriterImpl}.</li>
     * </ol>
     */
    private final class Batch {
        @GuardedBy("FileRecordWriterImpl.this")
        private ByteBuffer buffer;
        private final CompletableFuture<Void> future = new CompletableFuture<>();

        /**
         * Create a new {@link Batch} with a new byte buffer obtained from the pool.
         * @param bufferSize the initial size of the buffer.
         */
        Batch(int bufferSize) {
            this.buffer = theBufferPool.provide(bufferSize);
        }

        /**
         * Called externally to close the batch. After this call no objects
         * will be placed in this batch.
         * @return a future for the eventual write operation
         */
        CompletableFuture<Void> close() {
            // With no current batch, writeToDisk will not create a successor, and writeAsync fails
            // from now on.
            currentBatch = null;
            // A non-empty batch already has a write scheduled by put; an empty one needs one so
            // that its future still completes.
            if (buffer.position() == 0) {
                executor.execute(this::writeToDisk);
            }
            return future;
        }

        /**
         * Called externally to give a record to the current batch.
         * @param record the record to write
         * @return a future for the eventual write operation
         */
        CompletableFuture<Void> put(FileRecord record) {
            // A batch takes records only while it is current, and it stops being current before
            // its future completes.
            assert !future.isDone();

            final int before = buffer.position();
            // A false result is treated as a lack of room: the buffer is grown and the record
            // serialised again.
            while (!theSerialiser.write(buffer, record)) {
                buffer = growBuffer(buffer, record);
            }
            position += buffer.position() - before;

            // Only the first record schedules a write; later records join this batch until
            // writeToDisk replaces it.
            if (before == 0) {
                // The batch was empty, i.e. we have transitioned to non-empty.
                // Schedule a write operation on the executor.
                executor.execute(this::writeToDisk);
            }
            return future;
        }

        /**
         * Called by the executor specified in the
         * {@link FileRecordWriterImpl} constructor.
         */
        private void writeToDisk() {
            try {
                try {
                    // Lock ordering is important here. The lock on the
                    // FileChannel must be acquired before the lock on
                    // FileRecordWriterImpl.
                    synchronized (theChannel) {
                        synchronized (FileRecordWriterImpl.this) {
                            if (currentBatch != null) {
                                // The actual operation is to replace the
                                // field with a new instance. Creating this
                                // instance MUST NOT perform IO, to avoid
                                // deadlocks and performance problems!
                                currentBatch = new Batch(buffer.capacity());
                            }
                        }

                        // Writing the current Batch MUST NOT hold any locks on
                        // FileRecordWriterImpl. This could deadlock with other
                        // operations. Since only the holder of the channel lock
                        // writes to the channel, and this batch is no longer
                        // current, its buffer is not mutated concurrently.
                        buffer.flip();
                        writeCompletely(buffer);
                    }
                } finally {
                    // The buffer goes back to the pool whether or not the write succeeded.
                    theBufferPool.release(buffer);
                }
                // Complete the future outside the lock, since user code
                // may be notified.
                future.complete(null);
            } catch (IOException e) {
                future.completeExceptionally(e);
                DiffusionInterruptedException.ioException(e);
            }
        }
    }
}
