/*
 * Reads the scalar values named by a list of scalar path mappings, each a JSON pointer paired with
 * an index into the slash-separated source topic path. The constructor records the highest index,
 * so extractForeignScalarValues can reject a path that is too short before reading anything. For
 * each mapping, the index selects a prefix of the source path. The last part means the source
 * topic itself, whose scalar comes from the new value through the delta. A shorter prefix names
 * another topic, whose scalar is read through the view context, with the source also passed when
 * recordDependencies is set.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link ForeignPathMappings}.
 *
 */
@ThreadSafe
final class ForeignPathMappingsImpl implements ForeignPathMappings {
    private final ForeignPathMapping[] thePathMappings;
    /**
     * Starts at 0, so an empty mapping list accepts any path and yields an empty array.
     */
    private final int theHighestPathIndex;

    ForeignPathMappingsImpl(List<ScalarPathMapping> pathMappings) {
        int sz = pathMappings.size();
        thePathMappings = new ForeignPathMapping[sz];
        int highest = 0;
        for (int i = 0; i < sz; i++) {
            thePathMappings[i] = new ForeignPathMapping(pathMappings.get(i));
            highest = Math.max(highest, thePathMappings[i].thePathIndex);
        }
        theHighestPathIndex = highest;
    }

    @Override
    public CborScalar[] extractForeignScalarValues(
            TopicViewEvaluationContext context,
            TopicViewContext viewContext,
            IBytes delta, boolean recordDependencies) {
        ReferenceSource source = context.getSource();
        // Split path
        String[] path = splitPath(source);
        // Example: "a/b/c" splits into three parts, so maxIndex is 2. A mapping with index 3 makes
        // the whole result null, index 2 reads from the new value, and index 1 reads topic "a/b".
        int maxIndex = path.length - 1;
        if (theHighestPathIndex > maxIndex) {
            // This value cannot possibly apply because the mapping extends beyond the
            // root of the node
            return null;
        }
        // Results keep the order of the mappings, one slot per mapping.
        CborScalar[] scalars = new CborScalar[thePathMappings.length];
        for (int i = 0; i < thePathMappings.length; i++) {
            ForeignPathMapping pathMapping = thePathMappings[i];
            if (pathMapping.thePathIndex == maxIndex) {
                // This is the path part that applies to the originating node, so the
                // scalar is read from the new value.
                scalars[i] = context.readNewScalarValue(delta, pathMapping.thePointer, viewContext);
            } else {
                // This is a foreign mapping, so the scalar is read from the topic at the
                // foreign path.
                String foreignPath = foreignPath(path, pathMapping.thePathIndex);
                scalars[i] = recordDependencies
                        ? viewContext.readForeignScalar(foreignPath, pathMapping.thePointer, source)
                        : viewContext.readForeignScalar(foreignPath, pathMapping.thePointer);
            }

        }
        return scalars;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(thePathMappings);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForeignPathMappingsImpl)) {
            return false;
        }
        final ForeignPathMappingsImpl other = (ForeignPathMappingsImpl) obj;
        return Arrays.equals(thePathMappings, other.thePathMappings);
    }

    private static String[] splitPath(ReferenceSource source) {
        return source.getPath().split("/");
    }

    /**
     * Joins path parts 0 to upTo inclusive with "/"; upTo 0 returns the first part directly.
     */
    private static String foreignPath(String[] path, int upTo) {
        if (upTo == 0) {
            return path[0];
        } else {
            return String.join("/", Arrays.copyOfRange(path, 0, upTo + 1));
        }
    }

    /**
     * Stores a reference to a scalar, indicated by a path location and an index within the path.
     */
    private static final class ForeignPathMapping {
        private final JSONPointer thePointer;
        private final int thePathIndex;

        private ForeignPathMapping(ScalarPathMapping pathMapping) {
            thePointer = pathMapping.getPointer();
            thePathIndex = pathMapping.getPathIndex();
            // A negative index is rejected here only when assertions are enabled.
            assert thePathIndex >= 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(thePointer, Integer.valueOf(thePathIndex));
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ForeignPathMapping)) {
                return false;
            }
            final ForeignPathMapping other = (ForeignPathMapping) obj;
            return thePointer.equals(other.thePointer) && thePathIndex == other.thePathIndex;
        }
    }
}
