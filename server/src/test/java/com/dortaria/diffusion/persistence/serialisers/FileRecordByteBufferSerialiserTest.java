/*
 * Writes add-and-set, update and remove topic records into a heap buffer with the serialiser. They
 * are read back with a deserialiser built for the current file version, and the results are
 * compared with the originals. Further checks cover the marker returned for records a mode skips,
 * and the results for truncated and unknown input.
 */
package com.dortaria.diffusion.persistence.serialisers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.DeserialisationResult;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator.Mode;
import com.dortaria.diffusion.persistence.file.FileVersion;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Topic records written to a persistence file's buffer and read back, as the file writers and
 * readers do.
 */
class FileRecordByteBufferSerialiserTest {

    /**
     * Returned by the deserialiser for a record its mode skips; a plain Object equals only itself,
     * so only this instance matches.
     */
    private static final Object DISCARD = new Object();

    private final SerialisedObjectSerialiser objects = new SerialisedObjectSerialiser(new SerialisedKeySerialiser());
    private final FileRecordByteBufferSerialiser serialiser = new FileRecordByteBufferSerialiser(objects);

    /**
     * The path ends in a non-ASCII character, so its encoding must round-trip beyond ASCII.
     */
    private final AddAndSetTopicRecord addAndSet = new AddAndSetTopicRecord(
        OperationType.APPLICATION, TopicState.APPLICATION, 1, 7, 1, 3, "a/b/\u00e9", IBytes.toIBytes(new byte[] {1, 2, 3}));
    private final UpdateTopicRecord update = new UpdateTopicRecord(
        OperationType.APPLICATION, TopicState.APPLICATION, 1, 7, UpdateTopicRecord.UpdateType.VALUE,
        IBytes.toIBytes(new byte[] {4, 5}));
    private final RemoveTopicRecord remove = new RemoveTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 1, 7);

    private FileRecordByteBufferDeserialiser deserialiser(Mode mode) {
        // Each call builds a new deserialiser, so nothing read by one carries over into another.
        return new FileRecordByteBufferDeserialiser(FileVersion.CURRENT_VERSION, objects, null, mode, DISCARD);
    }

    private ByteBuffer written(FileRecord... records) {
        // 1024 bytes hold the three records; flip then sets the limit to the end of what was
        // written and the position to 0, ready for reading.
        final ByteBuffer buffer = ByteBuffer.allocate(1024);
        for (FileRecord record : records) {
            serialiser.write(buffer, record);
        }
        return buffer.flip();
    }

    @Test
    void topicRecordsAreReadBackAsWritten() throws Exception {
        final ByteBuffer buffer = written(addAndSet, update, remove);
        final FileRecordByteBufferDeserialiser reader = deserialiser(Mode.ALL_RECORDS);

        assertEquals(List.of(addAndSet, update, remove),
            List.of(reader.read(buffer), reader.read(buffer), reader.read(buffer)));
        // Nothing remains after three reads, so each read consumed exactly one record's bytes.
        assertEquals(0, buffer.remaining());
    }

    @Test
    void transientUpdateModeDiscardsOtherRecordsAndStaysAligned() throws Exception {
        final ByteBuffer buffer = written(addAndSet, remove, update);
        final FileRecordByteBufferDeserialiser reader = deserialiser(Mode.TRANSIENT_UPDATE_TOPIC_RECORDS_ONLY);

        // In this mode the add-and-set and remove records come back as DISCARD, and the update
        // after them still reads equal, so a skipped record's bytes are consumed exactly.
        assertEquals(DISCARD, reader.read(buffer));
        assertEquals(DISCARD, reader.read(buffer));
        assertEquals(update, reader.read(buffer));
    }

    @Test
    void partialRecordIsLeftForTheNextReadAndUnknownTypeReported() throws Exception {
        final ByteBuffer buffer = written(addAndSet);
        // Dropping the last byte leaves the record incomplete: read reports INSUFFICIENT_DATA and
        // leaves the position at 0, so a later read with more data starts at the record's first
        // byte.
        buffer.limit(buffer.limit() - 1);
        assertEquals(DeserialisationResult.INSUFFICIENT_DATA, deserialiser(Mode.ALL_RECORDS).read(buffer));
        assertEquals(0, buffer.position());

        // A single byte of -1 is not a known record type, and the read reports UNRECOGNISED.
        assertEquals(DeserialisationResult.UNRECOGNISED,
            deserialiser(Mode.ALL_RECORDS).read(ByteBuffer.wrap(new byte[] {-1})));
    }
}
