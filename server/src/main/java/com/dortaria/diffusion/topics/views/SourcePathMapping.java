package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * Representation of a path taken from the source.
 * In each event, the path is extracted from the source path.
 * A limited number of elements starting at some
 * position provide a path that will not start with <code>/</code>.
 *
 */
@Immutable
final class SourcePathMapping extends PathMapping {

    private final int start;
    private final int length;

    /**
     * @param start index of path part to start with.
     * @param length number of path parts, or less than 1 for the rest.
     */
    SourcePathMapping(int start, int length) {
        this.start = start;
        // Any length below 1 is normalized to -1, meaning the rest of the path. For example, (2,
        // 0) and (2, -5) are equal mappings with equal hashes.
        if (length < 1) {
            this.length = -1;
        } else {
            this.length = length;
        }
    }

    int getStart() {
        return start;
    }

    int getLength() {
        return length;
    }

    /**
     * This works because length is already normalized, so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + length;
        result = prime * result + start;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourcePathMapping)) {
            return false;
        }
        SourcePathMapping other = (SourcePathMapping) obj;
        return start == other.start && length == other.length;
    }

}
