/*
 * Gathers the settings and shared helpers that persistence file readers and writers need, namely
 * server name, buffer pool, serialisers, persistence directory, file-write executor and topic
 * specification factory, and hands them to each new reader or writer factory it builds. The file
 * size and read buffer size come from system properties with defaults and are read once in the
 * constructor, so property changes made later do not affect an existing instance.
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
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link FileRecordFactories}.
 *
 */
@Immutable
public final class FileRecordFactoriesImpl implements FileRecordFactories {

    /**
     * The default maximum file size.
     */
    static final int DEFAULT_FILE_SIZE = 200 * 1024 * 1024;

    /**
     * The default buffer size.
     */
    static final int DEFAULT_READ_BUFFER_SIZE = 32 * 1024;

    /**
     * The server name.
     */
    private final String theServerName;

    /**
     * The buffer pool.
     */
    private final ByteBufferPool theBufferPool;

    /**
     * One instance is shared: reader factories receive it directly and the record serialiser below
     * wraps it, so readers and writers use the same SerialisedObjectSerialiser.
     */
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;

    private final FileRecordByteBufferSerialiser theSerialiser;

    /**
     * The persistence directory.
     */
    private final Path thePersistenceDirectoryPath;

    /**
     * The configured maximum file size.
     */
    private final int theDefaultFileSize;

    /**
     * The configured buffer size.
     */
    private final int theDefaultReadBufferSize;

    /**
     * Taken from the server's file-write thread pool and passed to every writer factory this class
     * creates.
     */
    private final Executor fileWriteExecutor;

    private final InternalTopicSpecificationFactory topicFactory;

    /**
     * @param config The legacy server config object.
     * @param bufferPool The buffer pool.
     * @param directories The directories.
     *
     * @throws PersistenceException
     */
    public FileRecordFactoriesImpl(
        ServerConfig config,
        ByteBufferPool bufferPool,
        Directories directories,
        ServerThreadPools threadPools,
        InternalTopicSpecificationFactory topicFactory) throws PersistenceException {
        this.topicFactory = topicFactory;
        theServerName = config.getServerName();
        theBufferPool = bufferPool;

        theSerialisedObjectSerialiser = new SerialisedObjectSerialiser(new SerialisedKeySerialiser());
        theSerialiser = new FileRecordByteBufferSerialiser(theSerialisedObjectSerialiser);
        thePersistenceDirectoryPath = directories.resolvePersistenceDirectory();

        // Defaults to 200 MiB, 209715200 bytes, unless the property is set.
        theDefaultFileSize =
            ConfigurationUtils.getIntegerSystemProperty("diffusion.persistence.file.size", DEFAULT_FILE_SIZE);
        // The read buffer is capped at the file size, so a 64 KiB buffer setting with a 16 KiB
        // file size gives 16 KiB; with both defaults the result is 32 KiB.
        theDefaultReadBufferSize =
            Math.min(
                theDefaultFileSize,
                ConfigurationUtils.getIntegerSystemProperty(
                    "diffusion.persistence.read.buffer.size", DEFAULT_READ_BUFFER_SIZE));
        this.fileWriteExecutor = threadPools.getFileWriteThreadPool();
    }

    @Override
    public Path getPersistenceDirectoryPath() {
        return thePersistenceDirectoryPath;
    }

    @Override
    public <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> zRecordClass) {
        // Uses the capped default read buffer size worked out in the constructor.
        return createFileReaderFactory(zRecordClass, theDefaultReadBufferSize);
    }

    @Override
    public <R extends FileRecord> FileRecordReaderFactory<R> createFileReaderFactory(Class<R> zRecordClass, int bufferSize) {
        // Each call builds a new reader factory around the shared pool, serialiser and topic
        // factory; unlike the default, a size given here is used as passed, without the cap
        // against the file size.
        return new FileRecordReaderFactoryImpl<>(bufferSize, theBufferPool, theSerialisedObjectSerialiser, topicFactory);
    }

    @Override
    public FileRecordWriterFactory createFileWriterFactory() {
        // Each call builds a new writer factory, and all of them share the server name, pool,
        // serialiser and executor.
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
