/*
 * Creates FileRecordWriterImpl instances for a path, all sharing one server name, buffer pool,
 * serialiser and executor. Open options are chosen once, when the class is loaded, from the
 * "diffusion.persistence_write_mode" system property. "rw" opens without a sync option, "rws" adds
 * SYNC, and any other value, including the default "rwd", adds DSYNC. Async writers always open
 * without either sync option. Every option set includes CREATE_NEW, so the file at the path must
 * not exist when it is opened.
 */
package com.dortaria.diffusion.persistence.file;

import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.DSYNC;
import static java.nio.file.StandardOpenOption.SYNC;
import static java.nio.file.StandardOpenOption.WRITE;

import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.Executor;

import net.jcip.annotations.Immutable;

/**
 * A factory for creating FileRecordWriter objects.
 *
 */
@Immutable
final class FileRecordWriterFactoryImpl implements FileRecordWriterFactory {

    /**
     * Used by createFileWriter and set once in the static block below.
     */
    static Set<StandardOpenOption> DEFAULT_OPEN_OPTIONS;
    private static final Set<StandardOpenOption> ASYNC_OPEN_OPTIONS;

    static {
        // Read only at class initialisation, so changing the property later has no effect on
        // writers made after that.
        final String writeMode =
            System.getProperty(
                "diffusion.persistence_write_mode",
                "rwd");
        // The comparison ignores case, so "RW" and "Rws" are matched as well.
        if ("rw".equalsIgnoreCase(writeMode)) {
            DEFAULT_OPEN_OPTIONS = ImmutableEnumSet.of(
                CREATE_NEW,
                WRITE);
        } else if ("rws".equalsIgnoreCase(writeMode)) {
            // SYNC makes each write reach storage together with the file's metadata.
            DEFAULT_OPEN_OPTIONS = ImmutableEnumSet.of(
                CREATE_NEW,
                WRITE,
                SYNC);
        } else {
            // DSYNC makes each write reach storage with its content but does not require all
            // metadata to be synced.
            DEFAULT_OPEN_OPTIONS = ImmutableEnumSet.of(
                CREATE_NEW,
                WRITE,
                DSYNC);
        }

        // With no SYNC or DSYNC option, async writes are not forced to storage as each one
        // completes.
        ASYNC_OPEN_OPTIONS = ImmutableEnumSet.of(
            CREATE_NEW,
            WRITE);
    }

    private final String theServerName;
    private final DirectByteBufferPool theBufferPool;
    private final FileRecordByteBufferSerialiser theSerialiser;
    private final Executor executor;

    /**
     * Creates a new instance
     *
     * @param serverName
     *            server name
     * @param bufferPool
     *            buffer pool
     * @param serialiser
     *            data serialiser
     * @param executor
     *            writing executor
     */
    FileRecordWriterFactoryImpl(
        String serverName,
        DirectByteBufferPool bufferPool,
        FileRecordByteBufferSerialiser serialiser,
        Executor executor) {

        this.theServerName = serverName;
        this.theBufferPool = bufferPool;
        this.theSerialiser = serialiser;
        this.executor = executor;

    }

    @Override
    public FileRecordWriter createFileWriter(Path path) throws IOException {
        // Uses the sync mode chosen from the system property.
        return createWriter(path, DEFAULT_OPEN_OPTIONS);
    }

    @Override
    public FileRecordWriter createAsyncFileWriter(Path path) throws IOException {
        // Always uses CREATE_NEW and WRITE, whatever the write mode property says.
        return createWriter(path, ASYNC_OPEN_OPTIONS);
    }

    private FileRecordWriter createWriter(Path path, Set<StandardOpenOption> openOptions) throws IOException {
        return new FileRecordWriterImpl(
            path,
            theServerName,
            theBufferPool,
            theSerialiser,
            openOptions,
            executor);
    }
}
