package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Representation of a path part taken from a scalar of the source value.
 *
 */
@Immutable
final class ScalarPathMapping extends PathMapping {

    /**
     * Must not be null, because equals dereferences it without a check.
     */
    private final JSONPointer thePointer;
    private final int thePathIndex;

    /**
     * @param pointer to get scalar for view path. Must not be null.
     * @param pathIndex index in final path where scalar is placed.
     */
    ScalarPathMapping(JSONPointer pointer, int pathIndex) {
        thePointer = pointer;
        thePathIndex = pathIndex;
    }
    @Override
    boolean needsIndependentValue() {
        return true;
    }

    @Override
    public boolean isValueDependent() {
        return true;
    }

    /**
     * Both JSON and time series JSON values can be read, since ScalarProcessor handles both kinds
     * of source.
     */
    @Override
    public boolean requiresJSONOrTimeSeriesJSON() {
        return true;
    }

    JSONPointer getPointer() {
        return thePointer;
    }

    int getPathIndex() {
        return thePathIndex;
    }

    /**
     * The path index takes part in equality, so the same pointer placed at two different path
     * positions gives two distinct mappings.
     */
    @Override
    public int hashCode() {
        return Objects.hash(thePointer, thePathIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScalarPathMapping)) {
            return false;
        }
        ScalarPathMapping other = (ScalarPathMapping) obj;
        return thePointer.equals(other.thePointer)
            && thePathIndex == other.thePathIndex;
    }

}
