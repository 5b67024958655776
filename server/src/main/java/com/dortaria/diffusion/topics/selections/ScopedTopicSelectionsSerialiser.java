/*
 * Reads and writes ScopedTopicSelections as an int32 scope count followed by, for each scope, its
 * name string and then its selections as encoded by the injected TopicSelectionsSerialiser.
 * Reading rebuilds the object with one put per scope in stream order. Writing walks the scopes
 * with forEach and passes any IOException out to the caller unchanged.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Serialiser for {@link ScopedTopicSelections}: the number of scopes, then each scope name with its selections.
 */
public final class ScopedTopicSelectionsSerialiser extends AbstractSerialiser<ScopedTopicSelections> {

    private final TopicSelectionsSerialiser theSelectionsSerialiser;

    /**
     * Constructor.
     *
     * @param selectionsSerialiser the serialiser for the selections of each scope
     */
    public ScopedTopicSelectionsSerialiser(TopicSelectionsSerialiser selectionsSerialiser) {
        theSelectionsSerialiser = selectionsSerialiser;
    }

    @Override
    protected ScopedTopicSelections readUnchecked(InputStream in) throws IOException {
        final ScopedTopicSelections result = new ScopedTopicSelections();
        // The count comes first and drives the loop, so a count of zero or less yields an empty
        // result without reading further.
        final int scopes = EncodedDataCodec.readInt32(in);
        for (int i = 0; i < scopes; i++) {
            final String scope = EncodedDataCodec.readString(in);
            result.put(scope, theSelectionsSerialiser.read(in));
        }
        return result;
    }

    @Override
    public void write(OutputStream out, ScopedTopicSelections value) throws IOException {
        // The count written here must equal the number of scopes forEach visits, or readUnchecked
        // would read too few or too many pairs.
        EncodedDataCodec.writeInt32(out, value.numberOfScopes());
        try {
            value.forEach((scope, selections) -> {
                try {
                    EncodedDataCodec.writeString(out, scope);
                    theSelectionsSerialiser.write(out, selections);
                }
                catch (IOException e) {
                    // The forEach lambda cannot throw a checked exception, so the IOException is
                    // wrapped here to escape the loop.
                    throw new UncheckedIOException(e);
                }
            });
        }
        catch (UncheckedIOException e) {
            // Unwrapping gives callers of write the original IOException rather than the unchecked
            // wrapper.
            throw e.getCause();
        }
    }
}
