/*
 * Encodes a LogEntriesResponse as a fixed sequence: first entry, entry count, file id, total
 * entries and first line number as 64- or 32-bit integers, then the entries as a byte array.
 * readUnchecked rebuilds the response from that same sequence.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link LogEntriesResponse}.
 */
@Immutable
@CommandSerialiser(spec = "log-entries-response", valueType = LogEntriesResponse.class)
public final class LogEntriesResponseSerialiser extends AbstractSerialiser<LogEntriesResponse> {

    @Override
    public void write(OutputStream out, LogEntriesResponse value) throws IOException {
        EncodedDataCodec.writeInt64(out, value.getFirstEntry());
        EncodedDataCodec.writeInt64(out, value.getEntryCount());
        // The file id and total entries are ints, so they take the 32-bit form between 64-bit
        // values; read must use the same widths at the same positions.
        EncodedDataCodec.writeInt32(out, value.getFileId());
        EncodedDataCodec.writeInt32(out, value.getTotalEntries());
        EncodedDataCodec.writeInt64(out, value.getFirstLineNumber());
        // The IBytes content is turned into a plain array for the codec, and read wraps it back
        // with IBytes.toIBytes.
        EncodedDataCodec.writeByteArray(out, value.getEntries().toByteArray());
    }

    @Override
    protected LogEntriesResponse readUnchecked(InputStream in) throws IOException {
        final long firstEntry = EncodedDataCodec.readInt64(in);
        final long entryCount = EncodedDataCodec.readInt64(in);
        final int fileId = EncodedDataCodec.readInt32(in);
        final int totalEntries = EncodedDataCodec.readInt32(in);
        final long firstLineNumber = EncodedDataCodec.readInt64(in);
        final IBytes entries = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new LogEntriesResponse(firstEntry, entryCount, fileId, totalEntries, firstLineNumber, entries);
    }
}
