/*
 * Offers paths to tree filters in tree order and checks which ones are taken. The deep-branch
 * limit is checked alone first. It is then combined with a predicate and a count limit, and the
 * combined filter is checked for what it reports once the count is reached and after reset.
 */
package com.dortaria.diffusion.topics.selectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tree filters offered nodes in tree order the way selectors offer them: a node is taken when its
 * branch passes and the filter accepts it, and is then accumulated.
 */
class TreeFilterTest {

    private static List<String> take(TreeFilter<PathBinding> filter, String... paths) {
        final List<String> taken = new ArrayList<>();
        for (String path : paths) {
            final PathBinding node = () -> path;
            // Depth is the number of parts, so a is 1 and a/x/y is 3.
            final int depth = TopicPathUtilities.countParts(path);
            if (filter.testBranch(node, depth) && filter.test(node, depth) == TreeFilter.TestResult.ACCEPT) {
                filter.accumulate(node, depth);
                taken.add(path);
            }
        }
        return taken;
    }

    @Test
    void deepBranchLimitCountsEachBranchBelowItsDepth() {
        final TreeFilter<PathBinding> filter = TreeFilter.limitDeepBranches(1, 2);
        // Under each depth-1 node at most 2 deeper nodes are taken: a keeps a/x and a/x/y and
        // loses a/z and a/z/w, b keeps b/x and b/y and loses b/z, and the count starts again at c.
        assertEquals(
            List.of("a", "a/x", "a/x/y", "b", "b/x", "b/y", "c"),
            take(filter, "a", "a/x", "a/x/y", "a/z", "a/z/w", "b", "b/x", "b/y", "b/z", "c"));
    }

    @Test
    void countLimitInFiltersCombinedAsTheFetchCombinesThem() {
        final TreeFilter<PathBinding> filter = TreeFilter.<PathBinding>predicateFilter(n -> !n.getPath().endsWith("x"))
            .and(TreeFilter.limitDeepBranches(1, 1))
            .and(TreeFilter.countFilter(3));
        // a/x fails the predicate, a/z exceeds the one deeper node allowed under a, and c is
        // dropped because three nodes were already taken.
        assertEquals(List.of("a", "a/y", "b"), take(filter, "a", "a/x", "a/y", "a/z", "b", "c"));
        assertEquals(TreeFilter.TestResult.LIMIT_REACHED, filter.test(() -> "d", 1));
        assertTrue(filter.limitReached());

        filter.reset();
        assertEquals(List.of("a/z", "d"), take(filter, "a/x", "a/z", "d"));
    }
}
