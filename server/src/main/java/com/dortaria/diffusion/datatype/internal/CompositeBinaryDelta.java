package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

/**
 * Composes binary deltas.
 */
public final class CompositeBinaryDelta {

    private CompositeBinaryDelta() {
    }

    /**
     * Composes two deltas into one with the same effect as applying the first, then the second.
     * Matches of the second delta are mapped through the first onto the original value.
     *
     * @param first the first delta
     * @param second the delta applied to the result of the first
     * @return the composed delta
     */
    public static InternalBinaryDelta compose(InternalBinaryDelta first, InternalBinaryDelta second) {
        if (!first.hasChanges()) {
            return second;
        }
        if (!second.hasChanges()) {
            return first;
        }
        final IBytesOutputStream out = new IBytesOutputStreamImpl();
        final BinaryDeltaParser outer = second.createParser();
        while (outer.next(
            (start, length) -> copyRange(first, start, length, out),
            (insert, offset, length) -> BinaryDeltaSerialiser.writeInsert(out, insert, offset, length))) {
            continue;
        }
        return InternalBinaryDelta.read(out.toIBytes());
    }

    /**
     * Writes the instructions of {@code first} that produce the bytes [start, start + length) of
     * its result.
     */
    private static void copyRange(InternalBinaryDelta first, int start, int length, IBytesOutputStream out) {
        final int end = start + length;
        final int[] position = {0};
        final BinaryDeltaParser parser = first.createParser();
        while (position[0] < end && parser.next(
            (matchStart, matchLength) -> {
                final int from = Math.max(start, position[0]);
                final int to = Math.min(end, position[0] + matchLength);
                if (from < to) {
                    BinaryDeltaSerialiser.writeMatch(out, matchStart + from - position[0], to - from);
                }
                position[0] += matchLength;
            },
            (insert, offset, insertLength) -> {
                final int from = Math.max(start, position[0]);
                final int to = Math.min(end, position[0] + insertLength);
                if (from < to) {
                    BinaryDeltaSerialiser.writeInsert(out, insert, offset + from - position[0], to - from);
                }
                position[0] += insertLength;
            })) {
            continue;
        }
    }
}
