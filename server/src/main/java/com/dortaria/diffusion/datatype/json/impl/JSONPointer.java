package com.dortaria.diffusion.datatype.json.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A JSON pointer (RFC 6901): a path of segments into a JSON value, written as "/a/b/0". In a
 * segment "~1" stands for '/' and "~0" for '~'.
 */
@Immutable
public final class JSONPointer {

    /**
     * The pointer to the whole value.
     */
    public static final JSONPointer ROOT = new JSONPointer(Collections.emptyList());

    private final List<Segment> theSegments;

    private JSONPointer(List<Segment> segments) {
        theSegments = segments;
    }

    /**
     * Parses a pointer.
     *
     * @param expression the pointer text; empty for the root
     * @return the pointer
     * @throws IllegalArgumentException if the text is not a valid pointer
     */
    public static JSONPointer parse(String expression) {
        if (expression.isEmpty()) {
            return ROOT;
        }
        if (expression.charAt(0) != '/') {
            throw new IllegalArgumentException("JSON pointer '" + expression + "' does not start with '/'");
        }
        final List<Segment> segments = new ArrayList<>();
        int start = 1;
        while (true) {
            final int end = expression.indexOf('/', start);
            segments.add(new Segment(unescape(expression, expression.substring(start, end < 0 ? expression.length() : end))));
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        return new JSONPointer(Collections.unmodifiableList(segments));
    }

    private static String unescape(String expression, String s) {
        if (s.indexOf('~') < 0) {
            return s;
        }
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c != '~') {
                sb.append(c);
            }
            else if (i + 1 < s.length() && (s.charAt(i + 1) == '0' || s.charAt(i + 1) == '1')) {
                sb.append(s.charAt(++i) == '0' ? '~' : '/');
            }
            else {
                throw new IllegalArgumentException("Invalid escape in JSON pointer '" + expression + "'");
            }
        }
        return sb.toString();
    }

    /**
     * @return the segments, from the root
     */
    public List<Segment> segments() {
        return theSegments;
    }

    /**
     * @return the last segment, or null for the root
     */
    public Segment lastSegment() {
        return theSegments.isEmpty() ? null : theSegments.get(theSegments.size() - 1);
    }

    /**
     * @return the pointer to the value that contains this one; the root for the root
     */
    public JSONPointer parent() {
        return theSegments.size() <= 1 ? ROOT : new JSONPointer(theSegments.subList(0, theSegments.size() - 1));
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof JSONPointer && theSegments.equals(((JSONPointer) obj).theSegments);
    }

    @Override
    public int hashCode() {
        return theSegments.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (Segment segment : theSegments) {
            sb.append('/').append(segment.key().replace("~", "~0").replace("/", "~1"));
        }
        return sb.toString();
    }

    /**
     * A segment of a pointer: an object key, which may also be an array index.
     */
    @Immutable
    public static final class Segment {
        private final String theKey;
        private final int theIndex;

        Segment(String key) {
            theKey = key;
            theIndex = toIndex(key);
        }

        private static int toIndex(String key) {
            final int length = key.length();
            if (length == 0 || length > 9 || length > 1 && key.charAt(0) == '0') {
                return -1;
            }
            for (int i = 0; i < length; i++) {
                if (key.charAt(i) < '0' || key.charAt(i) > '9') {
                    return -1;
                }
            }
            return Integer.parseInt(key);
        }

        /**
         * @return the segment as an object key
         */
        public String key() {
            return theKey;
        }

        /**
         * @return the segment as an array index, or -1 if it is not a valid index
         */
        public int index() {
            return theIndex;
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj || obj instanceof Segment && theKey.equals(((Segment) obj).theKey);
        }

        @Override
        public int hashCode() {
            return theKey.hashCode();
        }

        @Override
        public String toString() {
            return theKey;
        }
    }
}
