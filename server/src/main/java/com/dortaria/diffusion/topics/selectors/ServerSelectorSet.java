/*
 * Combines several topic selectors into one that selects the union of what they select. Component
 * path prefixes are sorted and reduced once at construction, and all prefix queries scan that
 * reduced array. Ordered tree selection lets each component fill its own list and resets the
 * shared filter after each pass. MergeIterator then merges the lists in path order, drops
 * duplicates and stops at the first node the filter does not accept. Unordered selection and the
 * cheap and confirming checks just ask the components one by one.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * A composite topic selector that selects the union of the topics selected by the components.
 */
@Immutable
public final class ServerSelectorSet
    extends SelectorSet<InternalTopicSelector>
    implements InternalTopicSelector {

    /**
     * Sorted component prefixes with every prefix dropped that is equal to or below the last one
     * kept; the same array is also handed to the superclass.
     */
    private final String[] uniquePathPrefixes;

    ServerSelectorSet(Collection<InternalTopicSelector> selectors, String remainder, TopicSelector.Type type) {
        // The prefixes are computed once here so that the superclass and the field share one
        // array.
        this(selectors, uniquePathPrefixes(selectors), remainder, type);
    }

    private ServerSelectorSet(
            Collection<InternalTopicSelector> selectors,
            String[] uniquePrefixes,
            String remainder,
            TopicSelector.Type type) {
        super(selectors, uniquePrefixes, remainder, type);
        uniquePathPrefixes = uniquePrefixes;
    }

    /**
     * Sorting puts a path before its descendants, and each path is compared only with the last
     * path kept. For example, [a/b, a, c] sorts to [a, a/b, c]. Then a is kept, a/b is dropped
     * because a is its parent, and c is kept, giving [a, c]. Duplicate prefixes collapse the same
     * way, since equal counts as covered.
     */
    private static String[] uniquePathPrefixes(Collection<InternalTopicSelector> selectors) {
        List<String> list =
            selectors.stream()
                .map(TopicSelector::getPathPrefix)
                .sorted()
                .reduce(new ArrayList<>(selectors.size()),
                    (result, path) -> {
                        // An empty result means this is the first path, which is always kept.
                        if (result.isEmpty()
                            || !ServerTopicPathUtilities.isEqualToOrParentOf(result.get(result.size() - 1), path)) {
                            result.add(path);
                        }
                        return result;
                    },
                    (a, b) -> a);
        return list.toArray(new String[0]);
    }

    @Override
    public boolean confirmSelects(String topicPath) {
        for (InternalTopicSelector s : getComponentSelectors()) {
            // A component is only asked to confirm a path that passes startsWithPath against that
            // component's own prefix; the first confirmation wins.
            if (startsWithPath(topicPath, s.getPathPrefix()) && s.confirmSelects(topicPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first result other than DOES_NOT_SELECT is returned in component order, so later
     * components are not consulted once one gives an answer.
     */
    @Override
    public SelectionResult cheapSelects(String topicPath) {
        for (InternalTopicSelector s : getComponentSelectors()) {
            SelectionResult result = s.cheapSelects(topicPath);
            if (result != SelectionResult.DOES_NOT_SELECT) {
                return result;
            }
        }
        return SelectionResult.DOES_NOT_SELECT;
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(TreeRoot<T> tree, Consumer<T> consumer) {
        // With an unfiltered filter the merge never stops early, and nodes come out in ascending
        // path order.
        selectFrom(
            (s, c) -> s.selectFrom(tree, c),
            TreeFilter.unfiltered(),
            consumer,
            ServerSelectorSet::compareTreeNodes);
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(
        TreeRoot<T> tree, TreeRange range, TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        selectFrom(
            (s, c) -> s.selectFrom(tree, range, filter, c),
            filter,
            consumer,
            ServerSelectorSet::compareTreeNodes);
    }

    @Override
    public <T extends TreeNode<T>> void reverseSelectFrom(
        TreeRoot<T> tree,
        TreeRange range,
        TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        // Each component produces a descending list, so the merge uses the reversed comparator and
        // its least element is the greatest path.
        selectFrom(
            (s, c) -> s.reverseSelectFrom(tree, range, filter, c),
            filter,
            consumer,
            Collections.reverseOrder(ServerSelectorSet::compareTreeNodes));
    }

    @Override
    public <T extends TreeNode<T>, R> void selectFromUnordered(
        TreeRoot<T> tree,
        Class<? extends R> clazz,
        Consumer<R> consumer) {
        // No merge happens here, so a topic selected by several components reaches the consumer
        // once for each of them.
        for (InternalTopicSelector s : getComponentSelectors()) {
            s.selectFromUnordered(tree, clazz, consumer);
        }
    }

    /**
     * Each component fills a separate list, and the filter is reset after every pass so that state
     * gathered in one pass does not limit the next. The merge then tests and accumulates into the
     * same filter again over the combined result.
     */
    private <T extends TreeNode<T>> void selectFrom(
            BiConsumer<InternalTopicSelector, Consumer<T>> subSelect,
            TreeFilter<? super T> filter,
            Consumer<T> consumer,
            Comparator<? super T> comparator) {

        List<List<T>> results = new ArrayList<>();
        for (InternalTopicSelector s : getComponentSelectors()) {
            List<T> result = new ArrayList<>();
            results.add(result);
            subSelect.accept(s, result::add);
            filter.reset();
        }

        mergeSortedDistinct(results, comparator, filter).forEachRemaining(consumer);
    }

    private static int compareTreeNodes(TreeNode<?> n1, TreeNode<?> n2) {
        return ServerTopicPathUtilities.comparePaths(n1.getPath(), n2.getPath());
    }

    @Override
    public boolean isSuperSelector(InternalTopicSelector other) {
        // A set is its own super selector; otherwise it is enough for one component to cover the
        // other selector.
        if (equals(other)) {
            return true;
        }
        for (InternalTopicSelector s : getComponentSelectors()) {
            if (s.isSuperSelector(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean publisherSelectsAllInclusive() {
        return false;
    }

    @Override
    public boolean publisherSelectsAllBelow() {
        return false;
    }

    @Override
    public void forEachPathPrefix(Consumer<String> action) {
        // Only the reduced prefixes are reported, so a prefix lying under another prefix is never
        // passed to the action.
        for (String p : uniquePathPrefixes) {
            action.accept(p);
        }
    }

    @Override
    public boolean hasPathPrefix(Predicate<String> predicate) {
        for (String p : uniquePathPrefixes) {
            if (predicate.test(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRelated(InternalTopicSelector s2) {
        // True when the other selector is related to any one of this set's reduced prefixes.
        for (String p : uniquePathPrefixes) {
            if (s2.isRelated(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRelated(String p1) {
        for (String p2 : uniquePathPrefixes) {
            if (ServerTopicPathUtilities.isRelated(p1, p2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean allComponentSelectorsMatch(Predicate<InternalTopicSelector> predicate) {
        // With no components there is nothing to fail, so the result is true.
        for (InternalTopicSelector s : getComponentSelectors()) {
            if (!predicate.test(s)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean allComponentsAreSubSelectorsOf(ServerPathSelector other) {
        for (InternalTopicSelector s : getComponentSelectors()) {
            if (!s.allComponentsAreSubSelectorsOf(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merge sorted sequences without duplicates, stopping when the filter no longer accepts the next element.
     * <p>
     * Duplicate elements are removed, e.g. with lists [1,2,4] and [1,3,4], the result is [1,2,3,4].
     *
     * @param collections the sequences to merge
     * @param comparator the sort order
     * @param limit the filter/limit
     * @return an iterator of the merged sorted collection of topic nodes.
     */
    static <T extends PathBinding> Iterator<T> mergeSortedDistinct(
            Collection<List<T>> collections,
            final Comparator<? super T> comparator,
            TreeFilter<? super T> limit) {
        // The iterator consumes the lists as it goes, and each hasNext call feeds the filter, so
        // the result can be traversed only once.
        return new MergeIterator<>(collections, comparator, limit);
    }

    /**
     * An iterator that merges multiple sorted input collections.
     *
     * @param <T> the element type
     */
    @NotThreadSafe
    private static final class MergeIterator<T extends PathBinding> implements Iterator<T> {

        private final Comparator<? super T> comparator;

        /**
         * Only non-empty queues, kept in order of their head elements; the queue at index 0 always
         * holds the next element, and a queue is removed as soon as it empties.
         */
        private SortedQueue<T>[] queues;

        private boolean headOverlaps; // cache whether the first queue's range overlaps the head of the second queue
        /**
         * Tested and accumulated in hasNext and shared with the caller.
         */
        private final TreeFilter<? super T> filter;

        @SuppressWarnings("unchecked") // for cast to SortedQueue<T>[]
        private MergeIterator(
                Collection<List<T>> collections,
                Comparator<? super T> comparator,
                TreeFilter<? super T> filter) {

            this.comparator = comparator;
            this.filter = filter;
            // Empty lists are dropped so that peekLeast on any queue always has an element.
            queues = collections.stream()
                .filter(q -> !q.isEmpty())
                .map(SortedQueue::new)
                .toArray(SortedQueue[]::new);
            Arrays.sort(queues, Comparator.comparing(SortedQueue::peekLeast, comparator));

            headOverlaps = headOverlaps();
        }

        /**
         * If the first queue's last element is not greater than the second queue's head, the whole
         * first queue can be drained without reordering. For example, [1,2] against [3,5] does not
         * overlap, while [1,4] against [3,5] does, because 4 > 3.
         */
        private boolean headOverlaps() {
            // does the first queue extend beyond the head of the second queue
            return queues.length > 1 && compare(queues[0].peekGreatest(), queues[1].peekLeast()) > 0;
        }

        private int compare(T t1, T t2) {
            return comparator.compare(t1, t2);
        }

        @Override
        public boolean hasNext() {
            // Depth is the number of parts in the head's path. Each call accumulates the head into
            // the filter, so one hasNext is meant to pair with one next, as forEachRemaining does.
            // The first rejection ends the iteration even if later nodes would pass.
            if (queues.length == 0) {
                return false;
            }
            T n = queues[0].peekLeast();
            int depth = TopicPathUtilities.countParts(n.getPath());
            if (filter.test(n, depth) == TreeFilter.TestResult.ACCEPT) {
                filter.accumulate(n, depth);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public T next() {
            T result = pollLeast();
            // After every poll the queues are ordered by head again, so an equal copy from another
            // list always surfaces at index 0. With [1,2,4] and [1,3,4], the first next returns 1
            // and discards the second 1 here.
            while (queues.length > 0 && result.equals(queues[0].peekLeast())) {
                pollLeast();
            }
            return result;
        }

        private T pollLeast() {
            // When there is no overlap, the first queue's remaining elements are all no greater
            // than the second queue's head, so no comparison is needed.
            SortedQueue<T> first = queues[0];
            T min = first.pollLeast();
            if (first.isEmpty()) {
                removeFirst();
            } else if (headOverlaps) {
                // queues[] is only sorted on head element, so move the first queue if its new head is out of order
                if (compare(first.peekLeast(), queues[1].peekLeast()) > 0) {
                    findNewHead(first);
                }
            }
            return min;
        }

        private void removeFirst() {
            // Recomputes the overlap for the new front pair.
            queues = Arrays.copyOfRange(queues, 1, queues.length);
            headOverlaps = headOverlaps();
        }

        /**
         * Precondition: the first queue's head is greater than the head of queues[1], so the
         * search starts at 2. If the heads are 5 in the first queue and 3, 4, 7 in the rest, p
         * stops at 3; the queues with heads 3 and 4 shift down, and the first lands at index 2,
         * giving 3, 4, 5, 7. On a tie the moved queue goes before the equal head.
         */
        private void findNewHead(SortedQueue<T> first) {
            T firstLeast = first.peekLeast();
            int p = 2;
            while (p < queues.length
                    && (compare(firstLeast, queues[p].peekLeast()) > 0)) {
                p++;
            }
            System.arraycopy(queues, 1, queues, 0, p - 1);
            queues[p - 1] = first;
            headOverlaps = headOverlaps();
        }
    }

    /**
     * A sorted queue.
     *
     * @param <T> the queue element type
     */
    @NotThreadSafe
    private static final class SortedQueue<T> {
        /**
         * The list is read but never modified, and head marks the next unread index.
         */
        private final List<T> list;
        private int head = 0;

        SortedQueue(List<T> list) {
            this.list = list;
        }

        boolean isEmpty() {
            return head == list.size();
        }

        T pollLeast() {
            return list.get(head++);
        }

        T peekLeast() {
            return list.get(head);
        }

        /**
         * The list is sorted, so its last element is the greatest, whatever the value of head.
         */
        T peekGreatest() {
            return list.get(list.size() - 1);
        }
    }
}
