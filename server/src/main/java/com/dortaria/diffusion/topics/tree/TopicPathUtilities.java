package com.dortaria.diffusion.topics.tree;

/**
 * Topic path manipulation methods.
 * <p>
 * A canonical path has no leading or trailing separator and no empty parts, for example "a/b/c".
 */
public final class TopicPathUtilities {

    /**
     * The topic path separator.
     */
    public static final char PATH_SEPARATOR = '/';

    /**
     * The topic path separator as a string.
     */
    public static final String PATH_SEPARATOR_STRING = "/";

    private TopicPathUtilities() {
    }

    /**
     * Convert a path to its canonical form by removing empty parts, so that "/a//b/" becomes "a/b".
     *
     * @param path the path
     * @return the canonical path
     */
    public static String canonicalisePath(String path) {
        final int length = path.length();
        final StringBuilder result = new StringBuilder(length);
        int i = 0;
        while (i < length) {
            int end = path.indexOf(PATH_SEPARATOR, i);
            if (end < 0) {
                end = length;
            }
            if (end > i) {
                if (result.length() > 0) {
                    result.append(PATH_SEPARATOR);
                }
                result.append(path, i, end);
            }
            i = end + 1;
        }
        return result.length() == length ? path : result.toString();
    }

    /**
     * Whether a path can name a topic: it must have at least one non-empty part.
     *
     * @param path the path
     * @return {@code true} if the path is valid
     */
    public static boolean isValidPath(String path) {
        return path != null && !canonicalisePath(path).isEmpty();
    }

    /**
     * Count the parts of a canonical path. The empty path has no parts.
     *
     * @param path the path
     * @return the number of parts, for example 3 for "a/b/c"
     */
    public static int countParts(String path) {
        if (path.isEmpty()) {
            return 0;
        }
        int count = 1;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == PATH_SEPARATOR) {
                count++;
            }
        }
        return count;
    }

    /**
     * Test whether a path starts with a prefix, character by character.
     *
     * @param path the path
     * @param prefix the prefix
     * @return {@code true} if the path starts with the prefix
     */
    public static boolean startsWith(String path, String prefix) {
        return path.startsWith(prefix);
    }
}
