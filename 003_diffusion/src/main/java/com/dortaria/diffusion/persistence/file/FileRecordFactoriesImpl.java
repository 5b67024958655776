/*
 * Builds the shared parts of file persistence once: server name, buffer pool, serialisers,
 * persistence directory and write executor. Each create call hands these to a new reader or writer
 * factory. File size and read buffer size come from system properties, defaulting to 200 * 1024 *
 * 1024 = 209,715,200 bytes and 32768 bytes. The default read buffer size is capped at the file
 * size. No field changes after construction.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferSerialiser;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import net.jcip.annotations.Immutable;

/**
 * Immutable, thread-safe implementation of the {@link FileRecordFactories} interface.
 *
 */
@Immutable
public final class FileRecordFactoriesImpl implements FileRecordFactories {
    // CHECKSTYLE:OFF
    static final int DEFAULT_FILE_SIZE = 200 * 1024 * 1024;
    // CHECKSTYLE:ON
    static final int DEFAULT_READ_BUFFER_SIZE = 32768;

    private final String theServerName;
    private final DirectByteBufferPool theBufferPool;
    /**
     * One SerialisedObjectSerialiser is given to every reader factory and is also wrapped by
     * theSerialiser for writers, so reading and writing share one instance.
     */
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;
    private final FileRecordByteBufferSerialiser theSerialiser;
    private final Path thePersistenceDirectoryPath;
    private final int theDefaultFileSize;
    private final int theDefaultReadBufferSize;
    private final Executor fileWriteExecutor;
    private final InternalTopicSpecificationFactory topicFactory;

    /**
     * Creates a new instance of this object.
     *
     * @param serverConfig      server configuration object
     * @param bufferPool        buffer pool
     * @param directories       directory resolver
     * @param threadPools       file thread pools
     * @param topicFactory      factory for creating internal specs from persisted content
     * @throws PersistenceException if the directories cannot be resolved
     */
    public FileRecordFactoriesImpl(
        ServerConfig serverConfig,
        DirectByteBufferPool bufferPool,
        Directories directories,
        ServerThreadPools threadPools,
        InternalTopicSpecificationFactory topicFactory) throws PersistenceException {

        this.topicFactory = topicFactory;
        this.theServerName = serverConfig.getServerName();
        this.theBufferPool = bufferPool;
        this.theSerialisedObjectSerialiser = new SerialisedObjectSerialiser(new SerialisedKeySerialiser());
        this.theSerialiser = new FileRecordByteBufferSerialiser(theSerialisedObjectSerialiser);
        // The persistence directory is resolved once, here, and the same path is returned by every
        // later call.
        this.thePersistenceDirectoryPath = directories.resolvePersistenceDirectory();
        // Integer.getInteger returns the default when the property is absent or does not parse as
        // an integer.
        this.theDefaultFileSize = Integer.getInteger(
            "diffusion.persistence.file.size", DEFAULT_FILE_SIZE);
        // For example, a file size property of 16384 with no read buffer property gives min(16384,
        // 32768) = 16384. A file size below 32768 always caps the default this way.
        this.theDefaultReadBufferSize =
            Math.min(theDefaultFileSize, Integer
                .getInteger("diffusion.persistence.read.buffer.size", DEFAULT_READ_BUFFER_SIZE));
        this.fileWriteExecutor = threadPools.getFileWriteThreadPool();
    }

    @Override
    public Path getPersistenceDirectoryPath() {
        return this.thePersistenceDirectoryPath;
    }

    @Override
    public <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> recordType) {
        // Uses the capped default read buffer size.
        return createFileReaderFactory(recordType, theDefaultReadBufferSize);
    }

    @Override
    public <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> recordType, int readBufferSize) {
        // recordType only fixes the generic type and is not passed on. A readBufferSize given here
        // is not capped by the file size.
        return new FileRecordReaderFactoryImpl<>(
            readBufferSize,
            theBufferPool,
            theSerialisedObjectSerialiser,
            topicFactory);
    }

    @Override
    public FileRecordWriterFactory createFileWriterFactory() {
        // Each call builds a new writer factory that shares the same pool, serialiser and
        // executor.
        return new FileRecordWriterFactoryImpl(theServerName, theBufferPool, theSerialiser, fileWriteExecutor);
    }

    @Override
    public int getDefaultFileSize() {
        return theDefaultFileSize;
    }

    @Override
    public int getDefaultReadBufferSize() {
        return theDefaultReadBufferSize;
    }
}
