/*
 * Encodes a SessionFetchQuery as its filter, a flag with the optional property names, the limit
 * and the start time, and reads them back in the same order into a new query.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionFetchQuery}: the filter, whether properties are named and
 * their names, the limit, then the start time.
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query", valueType = SessionFetchQuery.class)
public final class SessionFetchQuerySerialiser extends AbstractSerialiser<SessionFetchQuery> {

    @Override
    public void write(OutputStream out, SessionFetchQuery value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        // The flag keeps null, which stands for all properties, apart from an empty set: null
        // writes only false, while an empty set writes true and then an empty collection.
        EncodedDataCodec.writeBoolean(out, value.getRequestedProperties() != null);
        if (value.getRequestedProperties() != null) {
            EncodedDataCodec.writeStrings(out, value.getRequestedProperties());
        }
        EncodedDataCodec.writeInt32(out, value.getLimit());
        // A start time of 0 is carried as is, so an unstamped query decodes unstamped, and
        // withStartTime on a decoded stamped query returns it unchanged.
        EncodedDataCodec.writeInt64(out, value.getStartTime());
    }

    @Override
    protected SessionFetchQuery readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        final Set<String> properties = EncodedDataCodec.readBoolean(in) ? new HashSet<>(EncodedDataCodec.readStrings(in)) : null;
        final int limit = EncodedDataCodec.readInt32(in);
        return new SessionFetchQuery(filter, properties, limit, EncodedDataCodec.readInt64(in));
    }
}
