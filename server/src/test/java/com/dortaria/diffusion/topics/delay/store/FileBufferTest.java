/*
 * Drives a FileBuffer through a write phase, a read phase and a second write phase, once for each
 * of two flush thresholds. In the read phase the reader must yield each event type with its topic
 * id and body in the order written. The buffer guards its phase: adding while reading and reading
 * after switching back to writing both throw DelayQueueException. A new write phase starts empty.
 */
package com.dortaria.diffusion.topics.delay.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.bytebuffer.ServerByteBufferPoolImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The delay queue's buffer: events are read back in order with their bodies, whether they stayed
 * in memory (large flush threshold) or went through the file (threshold 1).
 */
class FileBufferTest {

    /**
     * Renders each remaining event as its type and topic id, and appends the body's text only when
     * the body is non-null, so ADD and REMOVE show no body.
     */
    private static List<String> readAll(DelayedEventBufferReader reader) throws DelayQueueException {
        final List<String> events = new ArrayList<>();
        reader.readRemaining((type, timestamp, topicId, body) ->
            events.add(type + " " + topicId + (body == null ? "" : " " + new String(body.toByteArray()))));
        return events;
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 1 << 20})
    void eventsRoundTripInOrderAcrossPhases(int flushThreshold, @TempDir Path directory) throws Exception {
        try (FileBuffer buffer =
            new FileBuffer(directory.resolve("A_1ms_x.delay"), new ServerByteBufferPoolImpl(), flushThreshold, 16)) {

            final String big = "v".repeat(100);
            buffer.add(7);
            final long first = buffer.pollFirst();
            buffer.update(7, IBytes.toIBytes("one".getBytes()));
            buffer.applyDelta(7, IBytes.toIBytes(big.getBytes()));
            buffer.remove(7);
            final DelayedEventBufferReader reader = buffer.switchToReading();
            assertThrows(DelayQueueException.class, () -> buffer.add(8));
            // readEarlier hands back the timestamp it was given and consumes nothing here, since
            // readRemaining below still yields all four events starting with ADD 7.
            assertEquals(first, reader.readEarlier(first, (t, ts, id, b) -> { }));
            assertEquals(List.of("ADD 7", "UPDATE 7 one", "DELTA 7 " + big, "REMOVE 7"), readAll(reader));
            buffer.switchToWriting();
            assertThrows(DelayQueueException.class, () -> readAll(reader));
            // Once the buffer is back in writing it holds no events, so pollFirst reports
            // Long.MAX_VALUE rather than a timestamp.
            assertEquals(Long.MAX_VALUE, buffer.pollFirst());

            buffer.update(9, IBytes.toIBytes("two".getBytes()));
            assertEquals(List.of("UPDATE 9 two"), readAll(buffer.switchToReading()));
        }
    }
}
