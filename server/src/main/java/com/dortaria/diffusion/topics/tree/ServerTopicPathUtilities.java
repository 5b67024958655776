package com.dortaria.diffusion.topics.tree;

/**
 * Additional {@link String} topic path manipulation methods defined for use on the server.
 */
public final class ServerTopicPathUtilities {

    private ServerTopicPathUtilities() {
    }

    /**
     * Determine if a topic path is an ancestor of another topic path.
     *
     * @param path1 the first path
     * @param path2 the second path
     * @return is the first path an ancestor of the second
     */
    public static boolean isParentOf(String path1, String path2) {
        // The length check comes first so that charAt(l1) is always in range. Equal or longer
        // first paths are never ancestors, so a path is not its own parent. For example, "a" is a
        // parent of "a/b" but not of "ab" or of "a".
        int l1 = path1.length();
        int l2 = path2.length();

        // The empty path is an ancestor of every longer path. Otherwise the second path must continue the first
        // with a separator immediately after it.
        return l1 < l2 && (path1.isEmpty() || path2.charAt(l1) == '/' && TopicPathUtilities.startsWith(path2, path1));
    }

    /**
     * Determine if a topic path is the same as or a parent of another topic path.
     *
     * @param path1 the first path
     * @param path2 the second path
     * @return whether the paths are the same or the first is an ancestor of the second
     */
    public static boolean isEqualToOrParentOf(String path1, String path2) {
        return path1.equals(path2) || isParentOf(path1, path2);
    }

    /**
     * Tests if two paths are on the same path from root to leaf on the hierarchy tree.
     *
     * @param path1 the first path
     * @param path2 the second path
     * @return whether two paths are the same or one is an ancestor of the other
     */
    public static boolean isRelated(String path1, String path2) {
        return path1.equals(path2) || isParentOf(path1, path2) || isParentOf(path2, path1);
    }

    /**
     * Compare two paths in alphabetical order of their segments one by one. Not the same as alphabetical order of their
     * character sequences.
     * <p>
     * E.g. "foo" &lt; "foo/bar" because the first path terminates first, and "a/b" &lt; "a-b" because "a" &lt; "a-b",
     * although "a-b" comes first in character order.
     *
     * @param path1 first path to compare
     * @param path2 second path to compare
     * @return a negative integer, zero, or a positive integer as the first path is less than,
     * equal to, or greater than the second path.
     */
    public static int comparePaths(String path1, String path2) {
        // These hold the separator index ending the previous segment. Starting at -1 makes the
        // first segment begin at index 0.
        int s1 = -1;
        int s2 = -1;

        do {
            // Advance one beyond the previous separator. On the first iteration this is the start of the string.
            int o1 = s1 + 1;
            int o2 = s2 + 1;

            s1 = path1.indexOf('/', o1);
            s2 = path2.indexOf('/', o2);

            String part1 = s1 == -1 ? path1.substring(o1) : path1.substring(o1, s1);
            String part2 = s2 == -1 ? path2.substring(o2) : path2.substring(o2, s2);

            // Segments compare by String.compareTo, which orders by UTF-16 code units. So "a/b"
            // against "a-b" is settled by "a" against "a-b", which is negative.
            int cmp = part1.compareTo(part2);
            if (cmp != 0) {
                return cmp;
            }
            else if (s1 == -1) {

                // Terminating at the same point compares as equal, otherwise the shorter path comes first.
                return s2 == -1 ? 0 : -1;
            }
        }
        while (s2 != -1);

        // This is reached only when the second path has no more separators but the first still has
        // one. The first path therefore has more segments, e.g. "a/b" against "a" gives 1.
        return 1;
    }

    /**
     * Calculate the endpoint of a topic path prefix from its number of segments.
     *
     * @param path the path of which to calculate a prefix
     * @param parts the maximum length of the prefix as a number of segments
     * @return the end point not included in the prefix
     */
    public static int prefixEnd(final String path, final int parts) {
        // A zero or negative segment count gives the empty prefix.
        if (parts <= 0) {
            return 0;
        }
        else {
            int count = parts;
            // Each separator closes one segment, and the prefix ends at the separator that closes
            // the requested count. For example, "a/b/c" with parts 2 returns 3, giving "a/b". A
            // leading separator closes an empty first segment, so "/a" with parts 1 returns 0.
            for (int i = 0; i < path.length(); i++) {
                if (path.charAt(i) == '/' && --count == 0) {
                    return i;
                }
            }
            // When there are fewer separators than requested segments, the whole path is the
            // prefix.
            return path.length();
        }
    }

    /**
     * Calculate a prefix of a topic path from its number of segments.
     *
     * @param path the path of which to calculate a prefix
     * @param parts the maximum length of the prefix as a number of segments
     * @return the prefix
     */
    public static String prefix(final String path, final int parts) {
        return path.substring(0, prefixEnd(path, parts));
    }
}
