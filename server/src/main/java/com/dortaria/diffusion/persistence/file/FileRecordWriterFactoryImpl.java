package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.Executor;

import net.jcip.annotations.Immutable;

/**
 * Factory for creating implementations of {@link FileRecordWriter}.
 *
 */
@Immutable
final class FileRecordWriterFactoryImpl implements FileRecordWriterFactory {
    /*
     * When opening files for writing, there is a choice of either "rw", "rws" or "rwd" modes, which specifies the file
     * synchronisation behavior.
     *
     * "rws" means synchronising the contents and meta-data of the file. This behaviour is quite expensive.
     *
     * "rwd" means the file contents, but not metadata, must be written synchronously.
     *
     * "rw" means not to use synchronous I/O.
     *
     * If not specified, the default is rwd.
     */
    static Set<StandardOpenOption> DEFAULT_OPEN_OPTIONS;

    /**
     * Asynchronous writers never use SYNC or DSYNC, whatever the write mode property says.
     * FileRecordWriterImpl forces their data to the device only when the writer closes.
     */
    private static final Set<StandardOpenOption> ASYNC_OPEN_OPTIONS = ImmutableEnumSet.of(
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE);

    static {
        // Read once, when the class loads. Matching ignores case. Any value other than "rw" or
        // "rws", including an unset property, gives the "rwd" behaviour.
        String writeMode = ConfigurationUtils.getSystemProperty("diffusion.persistence_write_mode", "rwd");
        if ("rw".equalsIgnoreCase(writeMode)) {
            // Every option set includes CREATE_NEW, so opening fails on an existing file rather
            // than overwriting it.
            DEFAULT_OPEN_OPTIONS = ImmutableEnumSet.of(
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
        }
        else if ("rws".equalsIgnoreCase(writeMode)) {
            DEFAULT_OPEN_OPTIONS = ImmutableEnumSet.of(
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.SYNC);
        }
        else { // rwd as default.
            // DSYNC writes file content synchronously without also forcing metadata, matching
            // "rwd".
            DEFAULT_OPEN_OPTIONS = ImmutableEnumSet.of(
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.DSYNC);
        }
    }

    private final String theServerName;
    private final ByteBufferPool theBufferPool;
    private final FileRecordByteBufferSerialiser theSerialiser;
    private final Executor executor;

    /**
     * Constructor.
     * @param serverName name of the server
     * @param bufferPool the buffer pool
     * @param serialiser the serialiser
     * @param executor the executor used by the writers
     */
    FileRecordWriterFactoryImpl(
            String serverName,
            ByteBufferPool bufferPool,
            FileRecordByteBufferSerialiser serialiser,
            Executor executor) {
        theServerName = serverName;
        theBufferPool = bufferPool;
        theSerialiser = serialiser;
        this.executor = executor;
    }

    @Override
    public FileRecordWriter createFileWriter(Path path) throws IOException {
        return createWriter(path, DEFAULT_OPEN_OPTIONS);
    }

    @Override
    public FileRecordWriter createAsyncFileWriter(Path path) throws IOException {
        return createWriter(path, ASYNC_OPEN_OPTIONS);
    }

    private FileRecordWriter createWriter(Path path, Set<StandardOpenOption> openOptions) throws IOException {
        return new FileRecordWriterImpl(path, theServerName, theBufferPool, theSerialiser, openOptions, executor);
    }
}
