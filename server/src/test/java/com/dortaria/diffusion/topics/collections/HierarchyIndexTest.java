package com.dortaria.diffusion.topics.collections;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A hierarchy index as the topic view store and selection index build it, in its thread-safe and
 * single-threaded forms.
 */
class HierarchyIndexTest {

    private static HierarchyIndex<String> index(boolean threadSafe, boolean parentLinks) {
        return new HierarchyIndexBuilder<String>().<String>withThreadSafety(threadSafe)
            .<String>withParentLinks(parentLinks).withDefaultValue("default").build();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void findGivesTheNearestValueAtOrAbove(boolean threadSafe) {
        final HierarchyIndex<String> index = index(threadSafe, false);
        assertNull(index.putIfAbsent("a/b/c", "c"));
        assertNull(index.putIfAbsent("/a/", "a"));
        assertEquals("a", index.putIfAbsent("a", "other"));

        assertEquals("c", index.find("a/b/c/d"));
        assertEquals("a", index.find("a/b"));
        assertEquals("default", index.find("x"));
        assertEquals("c", index.get("/a/b/c/"));
        assertNull(index.get("a/b"));
        assertThrows(UnsupportedOperationException.class, () -> index.reverseValues("a"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void reverseValuesFollowParentLinksAsValuesComeAndGo(boolean threadSafe) {
        final HierarchyIndex<String> index = index(threadSafe, true);
        index.putIfAbsent("a/b/c", "c");
        index.putIfAbsent("a/b/c/d/e", "e");
        assertEquals(List.of("e", "c", "default"), index.reverseValues("a/b/c/d/e/f").collect(toList()));

        // A value added above existing ones becomes their nearest parent.
        index.putIfAbsent("a", "a");
        assertEquals(List.of("e", "c", "a", "default"), index.reverseValues("a/b/c/d/e").collect(toList()));

        // The values below a removed one link to its own nearest parent.
        assertEquals("c", index.remove("a/b/c", v -> true));
        assertEquals(List.of("e", "a", "default"), index.reverseValues("a/b/c/d/e").collect(toList()));
        assertEquals(List.of("default"), index.reverseValues("b").collect(toList()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void recomputeReachesEveryValueTheRootsToo(boolean threadSafe) {
        // A selection index keeps at the root the sessions of selectors with no path prefix, and
        // recomputes every value to drop closed sessions.
        final HierarchyIndex<String> index = index(threadSafe, true);
        index.putIfAbsent("a/b", "b");
        index.recompute(v -> v + "'");
        assertEquals(List.of("b'", "default'"), index.reverseValues("a/b/c").collect(toList()));

        // A null result removes the value, the root's as any other.
        index.recompute(v -> null);
        assertEquals(List.of(), index.reverseValues("a/b/c").collect(toList()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void descendantsAndEntriesAreThoseOfTheQueriedPathItself(boolean threadSafe) {
        final HierarchyIndex<String> index = index(threadSafe, false);
        index.putIfAbsent("a", "a");
        index.putIfAbsent("a/b/c", "c");
        index.putIfAbsent("a/d", "d");
        assertEquals(List.of("c"), index.descendants("a/b").collect(toList()));
        assertEquals(List.of(), index.descendants("a/x").collect(toList()));

        // The root's entry comes from the default value.
        assertEquals(HierarchyIndexView.HasEntry.HAS_ENTRY_NO_DESCENDANTS, index.hasEntry("/"));
    }
}
