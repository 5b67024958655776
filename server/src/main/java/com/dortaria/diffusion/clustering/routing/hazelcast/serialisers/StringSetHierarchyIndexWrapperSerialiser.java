/*
 * Converts a StringSetHierarchyIndexWrapper to and from bytes as a map from paths to sets of
 * strings. Writing encodes the wrapper's map view with writeMap. Reading rebuilds a new hierarchy
 * index from the decoded entries.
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
 * Serialiser for {@link StringSetHierarchyIndexWrapper}.
 *
 */
public final class StringSetHierarchyIndexWrapperSerialiser
        extends AbstractSerialiser<StringSetHierarchyIndexWrapper> {

    /**
     * A single builder, configured with thread safety off, is shared by all reads. Each read calls
     * build and gets its own new index.
     */
    private static final HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER =
            new HierarchyIndexBuilder<>().withThreadSafety(false);

    @Override
    protected StringSetHierarchyIndexWrapper readUnchecked(InputStream source)
            throws IOException {
        final HierarchyIndex<Set<String>> hierarchyIndex =
                HIERARCHY_INDEX_BUILDER.build();

        // Reading consumes a 32-bit count and then that many pairs, each a path string followed by
        // a list of strings. A count of zero or below yields an empty index.
        int size = EncodedDataCodec.readInt32(source);
        for (int i = 0; i < size; i++) {
            final String first = EncodedDataCodec.readString(source);
            final Set<String> second = new HashSet<>(EncodedDataCodec.readStrings(source));
            // putIfAbsent keeps the first set read for a path and drops any later pair that
            // repeats the same path.
            hierarchyIndex.putIfAbsent(first, second);
        }
        return new StringSetHierarchyIndexWrapper(hierarchyIndex);
    }

    @Override
    public void write(OutputStream target, StringSetHierarchyIndexWrapper value)
            throws IOException {
        EncodedDataCodec.writeMap(target, EncodedDataCodec::writeString,
                EncodedDataCodec::writeStrings, value.asMap());
    }
}
