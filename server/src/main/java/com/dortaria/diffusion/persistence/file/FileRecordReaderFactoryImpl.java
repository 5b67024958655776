/*
 * Holds a buffer size together with the shared buffer pool, object serialiser and topic
 * specification factory, and builds a new FileRecordReaderImpl for each requested file from these
 * plus the read mode and discard result. The factory keeps no per-file state, so one instance can
 * create readers for many files.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.nio.file.Path;

import net.jcip.annotations.Immutable;

/**
 * Implementation {@link FileRecordReaderFactory}.
 *
 */
@Immutable
final class FileRecordReaderFactoryImpl<R extends FileRecord> implements FileRecordReaderFactory<R> {

    /**
     * The buffer size.
     */
    private final int theBufferSize;

    /**
     * The buffer pool.
     */
    private final ByteBufferPool theBufferPool;

    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;

    private final InternalTopicSpecificationFactory topicFactory;

    /**
     * @param bufferSize The buffer size.
     * @param bufferPool The buffer pool.
     * @param serialisedObjectSerialiser The SerialisedObjectSerialiser
     */
    FileRecordReaderFactoryImpl(
        int bufferSize,
        ByteBufferPool bufferPool,
        SerialisedObjectSerialiser serialisedObjectSerialiser,
        InternalTopicSpecificationFactory topicFactory) {

        // Stored as given, with no check on its size here.
        theBufferSize = bufferSize;
        theBufferPool = bufferPool;
        theSerialisedObjectSerialiser = serialisedObjectSerialiser;
        this.topicFactory = topicFactory;
    }

    @Override
    public FileRecordReader<R> createFileReader(Path filePath, PersistenceRecordsIterator.Mode mode, R discardResult)
        throws IOException {
        // Mode and discard result pass straight through; the interface's single-argument
        // createFileReader supplies ALL_RECORDS and null.
        return new FileRecordReaderImpl<>(
            filePath, theBufferSize, theBufferPool, theSerialisedObjectSerialiser, topicFactory,
            mode, discardResult);
    }
}
