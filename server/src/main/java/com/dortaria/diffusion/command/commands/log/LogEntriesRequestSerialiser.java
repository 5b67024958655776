/*
 * Encodes a LogEntriesRequest as two 64-bit integers, first entry then entry count, and reads them
 * back in that order.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link LogEntriesRequest}.
 */
@Immutable
@CommandSerialiser(spec = "log-entries-request", valueType = LogEntriesRequest.class)
public final class LogEntriesRequestSerialiser extends AbstractSerialiser<LogEntriesRequest> {

    @Override
    public void write(OutputStream out, LogEntriesRequest value) throws IOException {
        // Both values are full longs, so write and read must keep this order; swapping them would
        // turn a request for 10 entries from entry 100 into 100 entries from entry 10.
        EncodedDataCodec.writeInt64(out, value.getFirstEntry());
        EncodedDataCodec.writeInt64(out, value.getEntryCount());
    }

    @Override
    protected LogEntriesRequest readUnchecked(InputStream in) throws IOException {
        final long firstEntry = EncodedDataCodec.readInt64(in);
        final long entryCount = EncodedDataCodec.readInt64(in);
        return new LogEntriesRequest(firstEntry, entryCount);
    }
}
