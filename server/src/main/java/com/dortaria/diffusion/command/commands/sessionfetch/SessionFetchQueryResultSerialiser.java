/*
 * Encodes a SessionFetchQueryResult in one of two shapes, chosen by a leading boolean: true
 * followed by the error list, or false followed by the sessions and the selected count. Errors go
 * through the injected ErrorReportListSerialiser; sessions are written as a collection of start
 * time and property map pairs.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionFetchQueryResult}: whether there are errors, then the
 * errors, or the sessions (each its start time and properties) and the count.
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query-result", valueType = SessionFetchQueryResult.class)
public final class SessionFetchQueryResultSerialiser extends AbstractSerialiser<SessionFetchQueryResult> {

    private final ErrorReportListSerialiser errorsSerialiser;

    /**
     * Constructor.
     *
     * @param errorsSerialiser the serialiser of the errors
     */
    public SessionFetchQueryResultSerialiser(ErrorReportListSerialiser errorsSerialiser) {
        this.errorsSerialiser = errorsSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionFetchQueryResult value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value.hasErrors());
        // A result with errors has no sessions and a count of 0, as its constructor sets them, so
        // returning here drops nothing; the reader also stops after the errors.
        if (value.hasErrors()) {
            errorsSerialiser.write(out, new ErrorReportList(value.getErrors()));
            return;
        }
        EncodedDataCodec.writeCollection(out, (o, s) -> {
            EncodedDataCodec.writeInt64(o, s.getStartTime());
            EncodedDataCodec.writeStringMap(o, s.getProperties());
        }, value.getSessions());
        // The count can exceed the number of sessions written, for example when a limit or the
        // start-time stamp trimmed the list.
        EncodedDataCodec.writeInt32(out, value.getTotalSelected());
    }

    @Override
    protected SessionFetchQueryResult readUnchecked(InputStream in) throws IOException {
        if (EncodedDataCodec.readBoolean(in)) {
            return new SessionFetchQueryResult(errorsSerialiser.read(in).getErrors());
        }
        // Java evaluates arguments left to right, so the session list is consumed before the int32
        // count that write placed after it.
        return new SessionFetchQueryResult(
            EncodedDataCodec.readList(in, i -> new SessionFetchQueryResult.SessionInfo(
                EncodedDataCodec.readInt64(i), EncodedDataCodec.readStringMap(i))),
            EncodedDataCodec.readInt32(in));
    }
}
