package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store of views by name.
 *
 * <P>
 * This store allows searching for views that may select a given path by looking in the namespace index.
 *
 * <P>
 * TODO: optimise to reject obvious non-candidate views by testing whether the path has the path prefix
 *
 */
@ThreadSafe
public final class TopicViewStore implements TopicViewPrecedence {
    private static final Logger LOG = LoggerFactory.getLogger(TopicViewStore.class);

    /**
     * Keyed by view name, so a name maps to at most one entry. A later put under the same name
     * replaces the earlier entry.
     */
    @GuardedBy("this")
    private final Map<String, IndexEntry> topicViewsByName = new HashMap<>();

    /**
     * Views in precedence order, highest first. New views are appended, and a replaced view keeps
     * its position.
     */
    @GuardedBy("this")
    private final List<TopicViewModel> topicViewsInOrder = new ArrayList<>();

    /**
     * Each entry is filed under every path prefix of its source selector. The sets are ordered by
     * IndexEntry precedence.
     */
    @GuardedBy("this")
    private final HierarchyIndex<ImmutableSortedSet<IndexEntry>> topicViewsBySelectorPrefix =
        new HierarchyIndexBuilder<ImmutableSortedSet<IndexEntry>>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    /**
     * Each entry is filed under the parent of its view's path prefix (see pathPrefixFor), not
     * under the prefix itself.
     */
    @GuardedBy("this")
    private final HierarchyIndex<ImmutableSortedSet<IndexEntry>> topicViewsByPathMappingPrefix =
        new HierarchyIndexBuilder<ImmutableSortedSet<IndexEntry>>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    /**
     * Only ever increases. Numbers of removed views are never reused, so a new view always ranks
     * below every existing one.
     */
    @GuardedBy("this")
    private int nextPrecedence;

    /**
     * Constructor.
     */
    public TopicViewStore() {
        nextPrecedence = 0;
    }

    /**
     * @return a sorted list of the current views
     */
    public synchronized List<TopicViewModel> getViews() {
        return new ArrayList<>(topicViewsInOrder);
    }

    /**
     * Adds a view to the store. If a view exists with the same name, the existing view is replaced and the resulting
     * pair of the previous view and the keys of any subsequent views are returned.
     *
     * @param newTopicView the new view
     * @return the pair of an existing view and keys of any subsequent views, or null if there was no existing view
     */
    synchronized Pair<TopicViewModel, Set<String>> putView(TopicViewModel newTopicView) {
        final IndexEntry newEntry = new IndexEntry(newTopicView);
        // The map is updated before either branch runs. A name that is already present therefore
        // goes through replaceEntry, and the new entry takes over the old precedence.
        final IndexEntry replacedEntry =
            topicViewsByName.put(newTopicView.getName(), newEntry);

        if (replacedEntry != null) {
            return replaceEntry(newTopicView, newEntry, replacedEntry);
        }

        addEntry(newTopicView, newEntry);
        return null;
    }

    private void addEntry(TopicViewModel newTopicView, IndexEntry newEntry) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Adding view {}", newTopicView);
        }

        // Precedence must be set before the entry is indexed. IndexEntry equality, hash and
        // ordering all depend on it.
        newEntry.precedence = nextPrecedence;
        nextPrecedence++;
        topicViewsInOrder.add(newTopicView);

        newTopicView.getSourceSelector().forEachPathPrefix(
            prefix -> addToIndex(topicViewsBySelectorPrefix, prefix, newEntry));

        addToIndex(topicViewsByPathMappingPrefix, pathPrefixFor(newTopicView), newEntry);
    }

    private static void addToIndex(
        HierarchyIndex<ImmutableSortedSet<IndexEntry>> index,
        String path,
        IndexEntry entry) {

        index.compute(
            path,
            value -> value == null ? ImmutableSortedSet.of(entry) : value.with(entry));
    }

    private static void removeFromIndex(
        final HierarchyIndex<ImmutableSortedSet<IndexEntry>> index,
        final String path,
        final IndexEntry entry) {

        // Callers only remove an entry from a path they added it to. When this entry is the last
        // one, returning null clears the node.
        index.compute(path, value -> value.size() == 1 ? null : value.without(entry));
    }

    private Pair<TopicViewModel, Set<String>> replaceEntry(
        TopicViewModel newTopicView,
        final IndexEntry newEntry,
        final IndexEntry replacedEntry) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Replacing view {}", newTopicView);
        }

        // Copied before indexing, so the new entry sorts into the replaced view's slot.
        newEntry.precedence = replacedEntry.precedence;
        // The position in the list is kept, so the views that follow it keep their relative order.
        final int index = topicViewsInOrder.indexOf(replacedEntry.view);
        topicViewsInOrder.set(index, newTopicView);

        // The old selector's prefixes are used for removal because they may differ from the new
        // selector's.
        replacedEntry.view.getSourceSelector().forEachPathPrefix(
            prefix -> removeFromIndex(topicViewsBySelectorPrefix, prefix, replacedEntry));
        newTopicView.getSourceSelector().forEachPathPrefix(
            prefix -> addToIndex(topicViewsBySelectorPrefix, prefix, newEntry));

        removeFromIndex(topicViewsByPathMappingPrefix, pathPrefixFor(replacedEntry.view), replacedEntry);
        addToIndex(topicViewsByPathMappingPrefix, pathPrefixFor(newTopicView), newEntry);

        // Views after the replaced one have lower precedence. These are the ones whose results may
        // change.
        final Set<String> subsequentViews = new HashSet<>();
        topicViewsInOrder.subList(index + 1, topicViewsInOrder.size()).forEach(view -> subsequentViews.add(
            view.getName()));
        return Pair.of(replacedEntry.view, subsequentViews);
    }

    /**
     * Removes a view from the store. If a view exists with the name, the existing view is removed and the resulting
     * pair of the previous view and the keys of any subsequent views are returned.
     *
     * @param name the view name
     * @return the pair of an removed view and keys of any subsequent views, or null if there was no such view
     */
    synchronized Pair<TopicViewModel, Set<String>> removeView(String name) {
        final IndexEntry removedEntry = topicViewsByName.remove(name);
        if (removedEntry != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Removing existing view {}", name);
            }

            // After removal, the view that followed the removed one now sits at index. The subList
            // below therefore starts at index, not index + 1.
            final int index = topicViewsInOrder.indexOf(removedEntry.view);
            topicViewsInOrder.remove(index);

            removedEntry.view.getSourceSelector().forEachPathPrefix(
                prefix -> removeFromIndex(topicViewsBySelectorPrefix, prefix, removedEntry));
            removeFromIndex(topicViewsByPathMappingPrefix, pathPrefixFor(removedEntry.view), removedEntry);

            final Set<String> subsequentViews = new HashSet<>();
            topicViewsInOrder.subList(index, topicViewsInOrder.size()).forEach(
                view -> subsequentViews.add(
                    view.getName()));
            return Pair.of(removedEntry.view, subsequentViews);
        }
        else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Removal of non-existing view {} requested", name);
            }

            return null;
        }
    }

    /**
     * Checks whether the specified view is registered.
     *
     * @param name the view name
     * @return true if the view is registered with the given name
     */
    synchronized boolean hasView(String name) {
        return topicViewsByName.containsKey(name);
    }

    /**
     * Returns the registered view.
     *
     * @param name the name
     * @return the view, or null if not registered
     */
    synchronized TopicViewModel getView(String name) {
        final IndexEntry entry = topicViewsByName.get(name);
        if (entry != null) {
            return entry.view;
        }
        else {
            return null;
        }
    }

    /**
     * Checks the precedence order of two views.
     * <p>
     * Returns false if {@code view1} is not in the store, and true if {@code view1} is in the store but
     * {@code view2} is not.
     *
     * @param view1 the first view
     * @param view2 the second view
     * @return true if the first view precedes the second
     */
    @Override
    public synchronized boolean precedes(TopicViewModel view1, TopicViewModel view2) {
        // A view is looked up by name. The store's precedence is used, not the precedence of the
        // instance passed in.
        final IndexEntry entry1 = topicViewsByName.get(view1.getName());
        if (entry1 == null) {
            return false;
        }

        final IndexEntry entry2 = topicViewsByName.get(view2.getName());
        if (entry2 == null) {
            return true;
        }

        // A smaller number means earlier and higher precedence. Example: precedences 2 and 5 give
        // 5 - 2 = 3 > 0, so the view with 2 precedes.
        return entry2.precedence - entry1.precedence > 0;
    }

    /**
     * Parses local views in order to find those that might interact with the given path and returns them in precedence
     * order (highest to lowest).
     *
     * @param path the path to parse
     * @param viewConsumer consumer of found views
     */
    public void forLocalViewsThatSelect(String path, Consumer<TopicViewModel> viewConsumer) {
        // Local means not remote.
        forViewsThatSelect(path, v -> !v.isRemote(), viewConsumer);
    }

    /**
     * Parses remote views in order to find those that might interact with the given path and returns them in precedence
     * order (highest to lowest).
     *
     * @param path the path to parse
     * @param serverName the name of the remote server
     * @param viewConsumer consumer of found views
     */
    public void forRemoteViewsThatSelect(String path, String serverName, Consumer<TopicViewModel> viewConsumer) {
        // Views without a server name are never matched.
        forViewsThatSelect(
            path, v -> v.getServerName().filter(serverName::equals).isPresent(), viewConsumer);
    }

    private synchronized void forViewsThatSelect(
        String path, Predicate<TopicViewModel> filter, Consumer<TopicViewModel> viewConsumer) {
        // Collects entries filed under the path and each of its ancestors. The seed is an
        // immutable empty list, so a mutable list is created on first use instead of adding to the
        // seed.
        final List<IndexEntry> allEntries = topicViewsBySelectorPrefix.reverseReduce(
            path,
            Collections.emptyList(),
            (previous, key, value) -> {
                final List<IndexEntry> result = previous.isEmpty() ? new ArrayList<>() : previous;
                result.addAll(value);
                return result;
            });

        // Sorting restores precedence order across entries gathered from different index nodes.
        // The prefix index only narrows the candidates, so selects(path) makes the final decision.
        if (!allEntries.isEmpty()) {
            allEntries
                .stream()
                .sorted()
                .map(IndexEntry::view)
                .filter(filter)
                .filter(view -> view.getSourceSelector().selects(path))
                .forEach(viewConsumer);
        }
    }

    /**
     * Returns the names of the views that may map to the given removed bindings.
     *
     * @param removedPaths the removed path bindings
     * @return the set of view names
     */
    public synchronized Set<String> getViewsThatMayMapTo(final Collection<? extends PathBinding> removedPaths) {
        // The index is keyed by the parent of each path prefix, so matches are checked again
        // against the full prefix. Example: prefix "a/b/c" is filed under "a/b". Binding "a/b/x"
        // reaches it, but it is rejected because "a/b/x" does not start with "a/b/c".
        return removedPaths.stream()
            .flatMap(binding ->
                topicViewsByPathMappingPrefix.reverseValues(binding.getPath()).flatMap(Collection::stream)
                    .map(IndexEntry::view)
                    .filter(v -> binding.getPath().startsWith(v.getPathPrefix())))
            .map(TopicViewModel::getName)
            .collect(Collectors.toSet());
    }

    /**
     * Searches for the earliest view in the store that is in the given set of view names.
     *
     * @param views a set of view names
     * @return the earliest of the views in this set, or null if none were found
     */
    public synchronized String findEarliestView(Set<String> views) {
        // Precedence order, so the first match is the highest-ranking view in the set.
        return topicViewsInOrder.stream()
            .map(TopicViewModel::getName)
            .filter(views::contains)
            .findFirst()
            .orElse(null);
    }

    /**
     * Sorts the views in order of precedence.
     *
     * @param views the collection of views to sort
     * @return a new list of the sorted views
     */
    public synchronized List<TopicViewModel> sortViews(Collection<TopicViewModel> views) {
        List<TopicViewModel> sortedViews = new ArrayList<>(views);
        if (views.size() > 1) {
            // Uses precedes, so views not in the store sort after those that are.
            Collections.sort(sortedViews, (view1, view2) -> precedes(view1, view2) ? -1 : precedes(view2, view1) ? 1 : 0);
        }
        return sortedViews;
    }

    /**
     * Returns the part before the last '/'. "a/b/c" gives "a/b", and a prefix without '/' gives
     * "".
     */
    private static String pathPrefixFor(final TopicViewModel view) {
        final String pathPrefix = view.getPathPrefix();
        final int separatorIndex = pathPrefix.lastIndexOf('/');
        return separatorIndex < 0 ? "" : pathPrefix.substring(0, separatorIndex);
    }

    /**
     * Pairs a view with its precedence for the indexes. Precedence takes part in equals, hashCode
     * and compareTo, so it must not change while the entry is in a set.
     */
    private static final class IndexEntry implements Comparable<IndexEntry> {
        private final TopicViewModel view;
        private int precedence;

        private IndexEntry(TopicViewModel view) {
            this.view = view;
        }

        TopicViewModel view() {
            return view;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            IndexEntry that = (IndexEntry) o;
            return precedence == that.precedence && view.equals(that.view);
        }

        @Override
        public int hashCode() {
            return 31 * view.hashCode() + precedence;
        }

        @Override
        public int compareTo(IndexEntry other) {
            // Ascending precedence number, meaning highest precedence first.
            return this.precedence - other.precedence;
        }
    }

}
