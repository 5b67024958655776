package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.serialisers.FileRecordByteBufferDeserialiser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import net.jcip.annotations.NotThreadSafe;

/**
 * Class that reads records from a persistence file.
 *
 */
@SuppressWarnings("PMD.LongVariable")
@NotThreadSafe
public final class FileRecordReaderImpl< R extends FileRecord > implements FileRecordReader< R > {

    private final Path thePath;
    private final FileChannel theChannel;
    private final ByteBufferPool theBufferPool;
    private final FileRecordByteBufferDeserialiser theDeserialiser;

    private final FileVersion theFileVersion;
    private final long theTimeStamp;
    private final String theServerName;

    /**
     * The buffer into which the file is read. If a record is too big to fit in it, it is replaced by an enlarged
     * buffer, which is then used for succeeding reads.
     */
    private ByteBuffer theBuffer;
    private final boolean isEmptyFile;

    /**
     * Create instance.
     *
     * @param path the path
     * @param bufferSize the buffer size
     * @param bufferPool the buffer pool
     * @param serialisedObjectSerialiser the serialised object serialiser
     * @param topicFactory the topic factory
     */
    public FileRecordReaderImpl(
            Path path,
            int bufferSize,
            ByteBufferPool bufferPool,
            SerialisedObjectSerialiser serialisedObjectSerialiser,
            InternalTopicSpecificationFactory topicFactory) throws IOException {
        this(path,
                bufferSize,
                bufferPool,
                serialisedObjectSerialiser,
                topicFactory,
                PersistenceRecordsIterator.Mode.ALL_RECORDS,
                null);
    }

    /**
     * Create instance.
     * @param path the path
     * @param bufferSize the buffer size
     * @param bufferPool the buffer pool
     * @param serialisedObjectSerialiser the serialised object serialiser
     * @param topicFactory the topic factory
     * @param mode the records iterator mode
     * @param discardedRecordResult the discarded record result
     */
    public FileRecordReaderImpl(
            Path path,
            int bufferSize,
            ByteBufferPool bufferPool,
            SerialisedObjectSerialiser serialisedObjectSerialiser,
            InternalTopicSpecificationFactory topicFactory,
            PersistenceRecordsIterator.Mode mode,
            R discardedRecordResult) throws IOException {
        // The header is parsed from the first read. Record bytes read along with it stay in
        // theBuffer after the header, so the first readNext() starts there without another read.
        thePath = path;
        // -- Extract header details
        theChannel = FileChannel.open(path);
        theBufferPool = bufferPool;
        theBuffer = bufferPool.provideDirect(bufferSize);
        try {
            int bytesRead = theChannel.read(theBuffer);
            // A read of -1 (end of file) or 0 counts as an empty file. The reader then reports the
            // current version, a zero timestamp and an empty server name, and readNext() returns
            // null.
            if (bytesRead < 1) {
                // -- An empty file has no header
                isEmptyFile = true;
                theFileVersion = FileVersion.CURRENT_VERSION;
                theTimeStamp = 0L;
                theServerName = "";
            }
            else {
                theBuffer.flip();
                theFileVersion = FileVersion.fromInt(theBuffer.getInt());
                if (theFileVersion == FileVersion.UNKNOWN_VERSION) {
                    // Caught just below, wrapped with the file path, and the reader is closed.
                    throw new IOException("Unrecognised file version");
                }
                theTimeStamp = theBuffer.getLong();
                theServerName = AbstractByteBufferDeserialiser.readString(theBuffer);
                isEmptyFile = false;
            }
        }
        catch (IOException ex) {
            close();
            throw new IOException("Error reading file header details in " + thePath, ex);
        }
        catch (BufferUnderflowException ex) {
            // A header longer than the bytes read underflows here. That happens with a short file
            // or a header that does not fit bufferSize. close() gives back the pooled buffer and
            // the channel before failing.
            close();
            throw new IOException("Truncated file : " + thePath);
        }

        // A null substitute falls back to the DISCARDED marker, so the deserialiser is always
        // given a value.
        theDeserialiser = new FileRecordByteBufferDeserialiser(
                theFileVersion,
                serialisedObjectSerialiser,
                topicFactory,
                mode,
                discardedRecordResult != null
                        ? discardedRecordResult
                        : ByteBufferDeserialiser.DeserialisationResult.DISCARDED);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FileVersion getFileVersion() {
        return theFileVersion;
    }

    @Override
    public long getTimeStamp() {
        return theTimeStamp;
    }

    /**
     * Returns the name of the server.
     * @return the name of the server
     */
    @Override
    public String getServerName() {
        return theServerName;
    }

    @Override
    public R readNext() throws IOException {
        if (isEmptyFile) {
            return null;
        }
        // Any I/O failure closes the reader. Later calls then fail with "Reader closed".
        try {
            return readRecordFromBuffer();
        }
        catch (IOException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Do the real work of {@link #readNext()}. This may throw an exception because of an I/O error, in which case the
     * file must be closed.
     *
     * @return the record, or {@code null} if the end of the file has been reached
     */
    private R readRecordFromBuffer() throws IOException {
        ByteBuffer buffer = theBuffer;
        // close() sets theBuffer to null, so this is how a closed reader is detected.
        if (buffer == null) {
            throw new IOException("Reader closed for " + thePath);
        }

        while (true) {
            // Refill only once the buffer is drained. Reaching end of file here is a clean end
            // between records.
            if (!buffer.hasRemaining()) {
                buffer.clear();
                if (theChannel.read(buffer) < 1) {
                    return null;
                }
                buffer.flip();
            }

            // Kept so an incomplete record can be read again from its first byte once more data is
            // in the buffer.
            int startPos = buffer.position();
            Object dRecord =
                    theDeserialiser.read(buffer);
            switch (ByteBufferDeserialiser.DeserialisationResult.decode(dRecord)) {
            case SUCCESS:
                return (R) ByteBufferDeserialiser.DeserialisationResult.deserialisedValue(dRecord);

            case INSUFFICIENT_DATA:
                // The partial record is moved to the front, or into a larger buffer, and the read
                // appends after it. End of file at this point means the file ends mid-record.
                buffer = compactOrExtendBuffer(buffer, startPos);
                if (theChannel.read(buffer) < 1) {
                    throw new IOException("End of file reached before complete record read in " + thePath);
                }
                buffer.flip();
                break;

            // Skipped record; the loop goes on to the next one.
            case DISCARDED:
                break;
            case UNRECOGNISED:
                throw new IOException(
                        "Invalid record id "
                                + buffer.get(startPos)
                                + " in file "
                                + thePath.getFileName());
            default:
                throw new IOException("File read error : " + dRecord + " in " + thePath);
            }
        }
    }

    /**
     * A record starting past 0 gains room when the buffer is compacted. One starting at 0 already
     * fills the buffer from the front, so only a larger buffer helps.
     */
    private ByteBuffer compactOrExtendBuffer(ByteBuffer buffer, int startPos) throws IOException {
        if (startPos > 0) {
            buffer.position(startPos);
            buffer.compact();
            return buffer;
        }
        else {
            return extendBuffer(buffer);
        }
    }

    private ByteBuffer extendBuffer(ByteBuffer buffer) throws IOException {
        int dataRecordLength = FileRecordByteBufferDeserialiser.getRecordLength(buffer);

        // If the record already fits, being short of data means the file ran out, not the buffer.
        if (buffer.capacity() >= dataRecordLength) {
            throw new IOException("End of file reached before complete update record read in " + thePath);
        }

        // Grows to 1.5 times the larger of capacity and record length. For example, capacity 1024
        // and a record length of 4000 give 6000.
        int newBufferSize = expandedSize(Math.max(buffer.capacity(), dataRecordLength));
        ByteBuffer newBuffer = theBufferPool.provideDirect(newBufferSize);

        // Copies bytes 0 to the old limit and leaves the new position after them, so the next
        // channel read appends. theBuffer is replaced so later reads keep the larger size.
        buffer.position(0);
        newBuffer.put(buffer);
        theBufferPool.release(buffer);

        theBuffer = newBuffer;
        return newBuffer;
    }

    @Override
    public void close() throws IOException {
        // Can be called more than once: the buffer is released to the pool only the first time.
        ByteBuffer buffer = theBuffer;
        if (buffer != null) {
            theBufferPool.release(buffer);
            theBuffer = null;
        }
        theChannel.close();
    }

    private static int expandedSize(int original) {
        return original + (original >> 1);
    }
}
