/*
 * Holds the configuration of an insert transformation, which InsertProcessor copies in its
 * constructor. It consists of the path mappings that build the topic path to read from, the
 * pointer read there, the pointer where the value is placed, and an optional default. It reports
 * that it needs JSON and its own independent value. Equality and hashing cover all four fields,
 * with the default compared through Objects so that it may be null.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;
import java.util.Objects;

final class InsertTransformation extends Transformation {
    private final List<PathMapping> thePathMappings;
    private final JSONPointer theSourceKey;
    private final JSONPointer theInsertionKey;
    /**
     * May be null; Objects.hash and Objects.equals handle that case.
     */
    private final IBytes theDefault;

    InsertTransformation(List<PathMapping> pathMappings, JSONPointer sourceKey, JSONPointer insertionKey,
            IBytes value) {
        thePathMappings = pathMappings;
        theSourceKey = sourceKey;
        theInsertionKey = insertionKey;
        theDefault = value;
    }

    @Override
    public boolean needsIndependentValue() {
        // We never want to apply the value directly
        return true;
    }

    @Override
    public boolean requiresJSON() {
        return true;
    }

    public List<PathMapping> getPathSpecification() {
        return thePathMappings;
    }

    public JSONPointer getSourceKey() {
        return theSourceKey;
    }

    public JSONPointer getInsertionKey() {
        return theInsertionKey;
    }

    public IBytes getDefault() {
        return theDefault;
    }

    @Override
    public int hashCode() {
        return Objects.hash(thePathMappings, theSourceKey, theInsertionKey, theDefault);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsertTransformation)) {
            return false;
        }
        final InsertTransformation other = (InsertTransformation) obj;
        return thePathMappings.equals(other.thePathMappings)
            && theSourceKey.equals(other.theSourceKey)
            && theInsertionKey.equals(other.theInsertionKey)
            && Objects.equals(theDefault, other.theDefault);
    }
}
