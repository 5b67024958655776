package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerCallerPriority;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferDeserialiser;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Class that writes records to a persistence file.
 *
 */
@ThreadSafe
@SuppressWarnings("PMD.LongVariable")
public final class FileRecordWriterImpl implements FileRecordWriter {

    /**
     * The initial size of the buffer to hold records to be written.
     */
    private static final int INITIAL_BUFFER_SIZE = 1024;

    /**
     * When the write has exceeded this size, producers subsequently experience backpressure.
     */
    private static final int BACKPRESSURE_THRESHOLD_BYTES =
            ConfigurationUtils.getIntegerSystemProperty("diffusion.file.backpressure_threshold_bytes", 8 * 1024 * 1024);

    /**
     * The time in nanoseconds that a writer, that has exceeded the backpressure threshold, will wait for the buffer to
     * be marked as taken.
     */
    private static final long BACKPRESSURE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(
            ConfigurationUtils.getLongSystemProperty("diffusion.file.backpressure_timeout_ms", 1000));

    private static final Logger LOG = I18nLogger.getLogger(FileRecordWriterImpl.class);

    /**
     * Timeout for waiting for pending writes to complete cleanly in {@link #close()}.
     */
    private static final long CLOSE_TIMEOUT =
            ConfigurationUtils.getLongSystemProperty("diffusion.file.close_timeout_ms", 30000);

    private final FileChannel theChannel;
    private final FileRecordByteBufferSerialiser theSerialiser;
    private final ByteBufferPool theBufferPool;
    private final Executor executor;

    @GuardedBy("this")
    private Batch currentBatch;

    /**
     * Updated only under the writer's lock, but volatile so currentFileSize() can read it without
     * locking. It counts the header plus every serialised record, including records still buffered
     * and not yet written.
     */
    @GuardedBy("this")
    private volatile long fileSize;
    private static final VarHandle FILE_SIZE;

    static {
        try {
            FILE_SIZE = MethodHandles.lookup().findVarHandle(FileRecordWriterImpl.class, "fileSize", long.class);
        }
        catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final int backpressureThresholdBytes;

    /**
     * Constructor.
     * @param path path of file to write records to
     * @param serverName name of the server writing the records
     * @param bufferPool buffer pool to use for allocating buffers
     * @param serialiser serialiser to use for a {@link FileRecord}
     * @param openOptions Options to use when opening the file
     * @param executor executor used to write batches to the file
     */
    public FileRecordWriterImpl(
            Path path,
            String serverName,
            ByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Set<? extends OpenOption> openOptions,
            Executor executor) throws IOException {
        this(
                path,
                FileVersion.CURRENT_VERSION,
                serverName,
                INITIAL_BUFFER_SIZE,
                BACKPRESSURE_THRESHOLD_BYTES,
                bufferPool,
                serialiser,
                openOptions,
                executor);
    }

    /**
     * Constructor.
     * @param path path of file to write records to
     * @param version File version
     * @param serverName name of the server writing the records
     * @param bufferSize size of the buffer to allocate and write records to
     * @param backpressureThresholdBytes wait for I/O to catch up if the data written exceeds the given number of bytes
     * @param bufferPool buffer pool to use for allocating buffers
     * @param serialiser serialiser to use for a {@link FileRecord}
     * @param openOptions Options to use when opening the file
     * @param executor executor used to write batches to the file
     */
    FileRecordWriterImpl(
            Path path,
            FileVersion version,
            String serverName,
            int bufferSize,
            int backpressureThresholdBytes,
            ByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Set<? extends OpenOption> openOptions,
            Executor executor
    ) throws IOException {
        this.backpressureThresholdBytes = backpressureThresholdBytes;
        // This check throws before the channel is opened, so this constructor does not open an
        // existing file.
        if (Files.exists(path)) {
            throw new IOException("File " + path + " already exists");
        }
        this.executor = executor;
        theChannel = FileChannel.open(path, openOptions);

        theBufferPool = bufferPool;
        theSerialiser = serialiser;
        ByteBuffer buffer = theBufferPool.provideDirect(bufferSize);
        try {
            // Header layout: int version, long creation time in milliseconds, then the server
            // name. It must fit in bufferSize; an overflow closes the channel and fails
            // construction.
            buffer.putInt(version.asInt());
            buffer.putLong(SystemTime.currentTimeMillis());
            FileRecordByteBufferSerialiser.writeString(buffer, serverName);
            buffer.flip();
            writeCompletely(buffer);
            // After the writes the position equals the limit, so this is the header length: 4 + 8
            // + the encoded name.
            fileSize = buffer.position();
        }
        catch (BufferOverflowException ex) {
            IOUtils.closeQuietly(theChannel);
            throw new IOException("Buffer size too small");
        }
        catch (IOException ex) {
            IOUtils.closeQuietly(theChannel);
            throw ex;
        }
        finally {
            theBufferPool.release(buffer);
        }
        // Later batches take the capacity of the previous buffer, so a buffer grown for a large
        // record keeps its size.
        currentBatch = new Batch(bufferSize);
        LOG.debug("Writing to persistence file {}", path);
    }

    /**
     * Returns the channel associated with this writer. This is visible for testing only.
     *
     * @return the file channel
     */
    FileChannel getChannel() {
        return theChannel;
    }

    @Override
    public void write(FileRecord record) throws IOException {
        waitForFuture(writeAsync(record));
    }

    @Override
    @SuppressWarnings("PMD.AvoidPrintStackTrace")
    public void waitForFuture(Future<?> result) throws IOException {
        try {
            // Unwraps the execution failure. An IOException cause is rethrown as it is; any other
            // cause is wrapped in one.
            result.get();
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                IOException ioe = (IOException)cause;
                DiffusionInterruptedException.ioException(ioe);
                throw ioe;
            }
            else {
                throw new IOException(cause);
            }
        }
    }

    @Override
    public synchronized CompletableFuture<Void> writeAsync(FileRecord record) {
        // Null after close or after a failed write, so callers get a failed future instead of a
        // batch.
        if (currentBatch == null) {
            return CompletableFutures.failedFuture(new ClosedChannelException());
        }
        return currentBatch.put(record);
    }

    @Override
    public long currentFileSize() {
        return (long)FILE_SIZE.getAcquire(this);
    }

    /**
     * Writes the entire buffer to the channel.
     *
     * @param buffer the buffer
     */
    private void writeCompletely(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // A single channel write may write fewer bytes than remain.
            theChannel.write(buffer);
        }
    }

    @Override
    public void close() throws IOException {
        /*
         * Wait for pending writes to complete, for no longer than CLOSE_TIMEOUT, then make sure the channel is
         * closed.
         */
        try {
            // Waits at most CLOSE_TIMEOUT ms (default 30000). Whatever the outcome, the channel is
            // closed in finally, even with writes still pending.
            closeAsync()
                    .get(CLOSE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
        catch (TimeoutException e) {
            throw new IOException("Failed to write pending data within " + CLOSE_TIMEOUT + " milliseconds");
        }
        finally {
            IOUtils.closeQuietly(theChannel);
        }
    }

    @Override
    public CompletableFuture<Void> closeAsync() {
        final CompletableFuture<Void> closeResult;
        synchronized (this) {
            // Detaching the batch under the lock makes every later writeAsync fail with
            // ClosedChannelException.
            if (currentBatch == null) {
                return CompletableFuture.completedFuture(null);
            }
            closeResult = currentBatch.close();
            currentBatch = null;
        }

        return closeResult.handle((ignored, t) -> {
            Throwable problem = t;
            try {
                // Content, not metadata, is forced to the device, and only if the pending writes
                // succeeded. The channel is closed either way, and a failure is passed to the
                // returned future.
                if (problem == null) {
                    theChannel.force(false);
                }
            }
            catch (IOException e) {
                problem = e;
            }
            finally {
                IOUtils.closeQuietly(theChannel);
            }

            if (problem != null) {
                throw new CompletionException(problem);
            }

            return null;
        });
    }

    /**
     * Grow the record writer buffer.
     *
     * @param old the current buffer
     * @param record the record that will be written
     *
     * @return a new buffer that will accommodate the record
     */
    private ByteBuffer growBuffer(ByteBuffer old, FileRecord record) {
        ByteBuffer larger = theBufferPool.provideDirect(largerSize(old.capacity(), record));
        // Flipping exposes the records already serialised so they are copied. The larger buffer's
        // position ends after them, ready for the next record.
        old.flip();
        larger.put(old);
        theBufferPool.release(old);
        return larger;
    }

    /**
     * Determines the size of a larger buffer for use by {@link #growBuffer(ByteBuffer, FileRecord)}.
     *
     * @param oldBufferSize the size of the old buffer
     * @param record the record
     *
     * @return the size of a larger buffer
     */
    private static int largerSize(int oldBufferSize, FileRecord record) {
        // Only update records give a size hint. For other records the buffer grows by half, and
        // put() repeats until the record fits. For example, 1024 grows to 1536, or to 6000 for an
        // update record length of 4000.
        if (record instanceof UpdateTopicRecord) {
            UpdateTopicRecord updateTopicRecord = (UpdateTopicRecord)record;
            int recordLength = FileRecordByteBufferDeserialiser.getRecordLength(
                    updateTopicRecord.getData().length());
            return expandedSize(Math.max(oldBufferSize, recordLength));
        }
        else {
            return expandedSize(oldBufferSize);
        }
    }

    private static int expandedSize(int original) {
        return original + (original >> 1);
    }

    /**
     * Represents a single write for this writer. A batch is backed by a direct {@link ByteBuffer}, grown as needed,
     * and a future. Records are added to the buffer by {@link #writeAsync(FileRecord)} under the writer's lock.
     * <P>
     * To write data, a task is submitted to the executor associated with the writer when the first record is added
     * to the batch.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private final class Batch {

        @GuardedBy("FileRecordWriterImpl.this")
        private ByteBuffer buffer;
        private final CompletableFuture<Void> future = new CompletableFuture<>();
        private final int initialBufferSize;

        /**
         * Constructor.
         *
         * @param initialBufferSize the size of the initial buffer to allocate
         */
        Batch(int initialBufferSize) {
            this.initialBufferSize = initialBufferSize;
        }

        /**
         * Close the batch. To be called by the containing instance under lock.
         */
        CompletableFuture<Void> close() {
            // No record was added, so no write task exists to complete the future. Completing it
            // under the channel lock orders it after any earlier batch still being written.
            if (buffer == null) {
                executor.execute(() -> {
                    synchronized (theChannel) {
                        future.complete(null);
                    }
                });
            }
            return future;
        }

        /**
         * Write a file record asynchronously. This method must be called under lock by the containing instance.
         *
         * @param record the file record
         *
         * @return a future that completes on the containing instance executor
         */
        CompletableFuture<Void> put(FileRecord record) {
            assert !future.isDone();

            if (buffer == null) {
                buffer = theBufferPool.provideDirect(initialBufferSize);
            }

            // before is 0 only for the first record of a batch, and that record schedules the
            // batch's single write task. Later records join the same buffer until that task swaps
            // in a new batch.
            int before = buffer.position();

            while (!theSerialiser.write(buffer, record)) {
                buffer = growBuffer(buffer, record);
            }

            int after = buffer.position();
            fileSize += (after - before);

            if (before == 0) {
                executor.execute(this::write);
            }

            // Past the threshold (default 8 MiB) the producer waits for this batch to be taken. It
            // waits up to BACKPRESSURE_TIMEOUT_NANOS (default 1000 ms), then continues anyway.
            if (after > backpressureThresholdBytes) {
                waitForNewBatch(this);
            }

            return future;
        }

        private void write() {
            try {
                try {
                    // Sized from the current capacity so growth carries over. newBatch() runs
                    // before the flip so no record can join this buffer once it is being written.
                    // Holding the channel lock writes batches in the order they were swapped. Lock
                    // order is channel, then writer.
                    Batch newBatch = new Batch(buffer.capacity());
                    synchronized (theChannel) {
                        newBatch(newBatch);
                        buffer.flip();
                        writeCompletely(buffer);
                    }
                }
                finally {
                    theBufferPool.release(buffer);
                }
                // Complete the future with high caller priority.
                MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.HIGH);
                try {
                    future.complete(null);
                }
                finally {
                    MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.STANDARD);
                }
            }
            catch (IOException e) {
                /*
                 * We treat this is a disk failure, and disable further writes to the
                 * channel. Subsequent writers (synchronous or asynchronous) should detect
                 * the currentBatch is null and fail early.
                 */
                try {
                    // The writer is disabled before the future fails, so a caller reacting to the
                    // failure already finds writes rejected.
                    closeOnWriteError();
                }
                finally {
                    future.completeExceptionally(e);
                }
                DiffusionInterruptedException.ioException(e);
            }
            catch (Throwable t) {
                try {
                    closeOnWriteError();
                }
                finally {
                    future.completeExceptionally(t);
                }
                // Any other failure also disables the writer and is rethrown to the executor.
                throw t;
            }
        }
    }

    /**
     * Updates the current batch.
     *
     * @param newBatch the new batch to write to
     */
    private synchronized void newBatch(Batch newBatch) {
        if (currentBatch != null) {
            /*
             * If currentBatch is null the writer has been closed, so this is a no-op.
             */
            currentBatch = newBatch;
            // Wakes producers blocked in waitForNewBatch.
            notifyAll();
        }
    }

    /**
     * Waits for a caller's batch to become not current. Ostensibly, this is an indication that I/O is not keeping up
     * with production. The caller waits for a new batch {@link #BACKPRESSURE_TIMEOUT_NANOS} nanoseconds before
     * continuing.
     *
     * @param batch the caller's batch
     */
    private synchronized void waitForNewBatch(Batch batch) {
        // Called from put() with the writer's lock held. timedWait releases that lock, which lets
        // the write task's newBatch() run. Comparing by difference keeps nanoTime wrap-around
        // harmless.
        long deadline = System.nanoTime() + BACKPRESSURE_TIMEOUT_NANOS;
        // Also ends when the writer closes, since currentBatch then becomes null.
        while (currentBatch == batch) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Persistence file write not taken within {} ms, continuing", TimeUnit.NANOSECONDS.toMillis(BACKPRESSURE_TIMEOUT_NANOS));
                }
                return;
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
        }
    }


    /**
     * Mark this file writer as failed due to a write error.
     */
    private synchronized void closeOnWriteError() {
        if (currentBatch != null) {
            // The current batch's unwritten buffer goes back to the pool through that batch's own
            // write task. notifyAll releases any producer held by backpressure.
            currentBatch = null;
            notifyAll();
        }
        IOUtils.closeQuietly(theChannel);
    }
}
