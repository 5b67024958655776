/*
 * Converts a wrapped hierarchy index of string sets to and from a stream. write emits the
 * wrapper's map view as an int32 entry count followed by key and string-list pairs, and
 * readUnchecked reads that same layout back into a freshly built index.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for a {@link StringSetHierarchyIndexWrapper}.
 */
public final class StringSetHierarchyIndexWrapperSerialiser extends AbstractSerialiser<StringSetHierarchyIndexWrapper> {
    private static final HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER =
        new HierarchyIndexBuilder<Set<String>>().withThreadSafety(false);

    @SuppressWarnings("NP_NONNULL_RETURN_VIOLATION")
    @Override
    protected StringSetHierarchyIndexWrapper readUnchecked(final InputStream in) throws IOException {
        final HierarchyIndex<Set<String>> index = HIERARCHY_INDEX_BUILDER.build();
        // The leading int32 is the number of entries, so a count of zero or less yields an empty
        // index.
        for (int i = 0, size = EncodedDataCodec.readInt32(in); i < size; ++i) {
            final String key = EncodedDataCodec.readString(in);
            // The strings read are copied into a new HashSet, so each stored value is a set of its
            // own.
            final Set<String> value = new HashSet<>(readStrings(in));
            index.putIfAbsent(key, value);
        }
        return new StringSetHierarchyIndexWrapper(index);
    }

    @Override
    public void write(final OutputStream out, final StringSetHierarchyIndexWrapper value) throws IOException {
        writeMap(out, EncodedDataCodec::writeString, AbstractSerialiser::writeStrings, value.asMap());
    }
}
