package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Stores the add and remove commands which contribute to a session's topic
 * selections.
 */
 @Immutable
public final class TopicSelections {
    /**
     * Read once when the class loads, with a default of 8. With more selectors than this, selects
     * always goes through the cache.
     */
    private static final int MEMOIZE_THRESHOLD =
            Integer.getInteger("diffusion.topic_selections_memoize_threshold", 8);
    public static final TopicSelections EMPTY =
            new TopicSelections(new InternalTopicSelector[0], new boolean[0]);

    /**
     * Parallel arrays of equal length, oldest entry first. A later entry overrides an earlier one
     * for the topics both select. The arrays are never changed after construction, except in a
     * fresh copy inside with before that copy is returned.
     */
    private final InternalTopicSelector[] selectors;
    private final boolean[] subscribed;
    /**
     * Both arrays feed the hash, matching equals. It is computed once because the arrays do not
     * change.
     */
    private final transient int hashCode;

    /**
     * Set for selections shared by many sessions, so that selects always goes through the cache.
     */
    private volatile boolean memoized;

    /**
     * Create a set of topic selections, respecting the order of the events in
     * {@code selectionEvents}.
     */
    static TopicSelections create(List<TopicSelectionEvent> selectionEvents) {
        InternalTopicSelector[] newSelectors = new InternalTopicSelector[selectionEvents.size()];
        boolean[] newSubscribed = new boolean[newSelectors.length];
        int i = 0;
        for (TopicSelectionEvent event : selectionEvents) {
            newSelectors[i] = event.getSelector();
            // Any type other than ADD is stored as a removal.
            newSubscribed[i] = event.getSelectionType() == TopicSelectionType.ADD;
            i++;
        }
        return new TopicSelections(newSelectors, newSubscribed);
    }
    
    /**
     * Creates a copy of this with the behaviour of the given selector and
     * type history added.
     *
     * @param selector the selector to add
     * @param type whether the selector adds or removes a selection
     */
    public TopicSelections with(InternalTopicSelector selector,
        TopicSelectionType type) {
        TopicSelections result = this;
        int removed = 0;
        
        boolean newSelectionTypeIsAdd =
            type == TopicSelectionType.ADD;
        boolean forceAppend = false;
        
        // Scans newest first. Entries the new selector supersedes are dropped, because the new
        // entry will follow them and override them.
        for (int i = selectors.length - 1; i >= 0; i--) {
            InternalTopicSelector other = selectors[i];

            if (selector.isSuperSelector(other)) {
                // The new selector supersedes this entry; find the run of
                // adjacent earlier entries it also supersedes and remove them

                int end = i + 1;
                // Extends the run downwards while earlier entries are also superseded; i ends on
                // the first entry of the run.
                for ( ; i > 0 ; i--) {
                    if (!selector.isSuperSelector(selectors[i-1])) {
                        break;
                    }
                }
                
                // This instance is never altered. The first removal works on a full-length copy.
                if (result == this) {
                    result = copyAdjustingLength(0);
                }
                
                // The copy's live length is selectors.length - removed, and tail is the part after
                // the run. With [a, b, c, d] and a run b..c, end is 3, i is 1 and tail is 1, so d
                // moves to index 1 and removed becomes 2.
                int tail = selectors.length - removed - end;
                
                System.arraycopy(result.selectors, end, result.selectors, i, tail);
                System.arraycopy(result.subscribed, end, result.subscribed, i, tail);
                removed += end - i;
            }
            else {
                // Once a later related entry has been seen, the new selector must be appended, so
                // only superseded runs are still looked for.
                if (forceAppend) {
                    continue;
                }
                // Reached only when every later entry was superseded or unrelated, so this
                // covering entry decides the outcome. If it has the same type, appending would
                // change nothing, and only the stale tail left by compaction is trimmed.
                if (other.isSuperSelector(selector)) {
                    // An existing selector already covers the new one

                    if (subscribed[i] == newSelectionTypeIsAdd) {
                        // No change to the result
                        
                        if (result == this) {
                            return this;
                        }
                        return result.copyAdjustingLength(-removed);
                    }

                    // With the opposite type, the new selector must be appended to override the
                    // covering entry.
                    forceAppend = true;
                    break;
                }
                
                // The selectors overlap but neither covers the other, so order matters and the new
                // selector must be appended.
                if (selector.isRelated(other)) {
                    forceAppend = true;
                }
            }
        }
        
        // A removal that overlaps no remaining entry would only deselect topics that are already
        // unselected, so it is not recorded.
        if (!newSelectionTypeIsAdd && !forceAppend) {
            return result.copyAdjustingLength(-removed);
        }

        // Exactly one removal leaves the copy with one spare slot at the end. Otherwise the copy
        // is resized to the live length plus one. The new length is at least one, so EMPTY is
        // never written to.
        if (removed != 1) {
            result = result.copyAdjustingLength(1 - removed);
        }
        
        result.selectors[result.selectors.length - 1] = selector;
        result.subscribed[result.subscribed.length - 1] = newSelectionTypeIsAdd;
        
        return result;
    }

    private TopicSelections copyAdjustingLength(int lengthDelta) {
        int newLength = selectors.length + lengthDelta;
        
        // All empty results share EMPTY.
        if (newLength == 0) {
            return TopicSelections.EMPTY;
        }
        
        return new TopicSelections(
                Arrays.copyOf(selectors, newLength),
                Arrays.copyOf(subscribed, newLength));
    }

    private TopicSelections(InternalTopicSelector[] selectors,
            boolean[] isSubscribe) {
        this.selectors = selectors;
        subscribed = isSubscribe;
        hashCode = Arrays.hashCode(isSubscribe) * 31
                + Arrays.hashCode(selectors);
    }

    /**
     * Creates a copy of this with the given selector added as a selection or a deselection.
     *
     * @param selector the selector
     * @param type whether the selector selects or deselects
     * @return the new selections, or this if nothing changes
     */
    public TopicSelections with(InternalTopicSelector selector, TopicSelection.Type type) {
        return with(selector, type == TopicSelection.Type.SELECT ? TopicSelectionType.ADD : TopicSelectionType.REMOVE);
    }

    /**
     * Creates a copy of this with the given selector added, reporting the changes to the path prefixes of the
     * selectors that add topics.
     *
     * @param selector the selector
     * @param removeFromSelectionIndex receives the path prefixes no longer used
     * @param addToSelectionIndex receives the new path prefixes
     * @return the new selections, or this if nothing changes
     */
    public TopicSelections add(
        InternalTopicSelector selector,
        Consumer<String> removeFromSelectionIndex,
        Consumer<String> addToSelectionIndex) {
        final TopicSelections result = with(selector, TopicSelectionType.ADD);
        updateSelectionIndex(result, removeFromSelectionIndex, addToSelectionIndex);
        return result;
    }

    /**
     * Creates a copy of this with the given selector removed, reporting the path prefixes of the selectors that
     * add topics that are no longer used.
     *
     * @param selector the selector
     * @param removeFromSelectionIndex receives the path prefixes no longer used
     * @return the new selections, or this if nothing changes
     */
    public TopicSelections remove(InternalTopicSelector selector, Consumer<String> removeFromSelectionIndex) {
        final TopicSelections result = with(selector, TopicSelectionType.REMOVE);
        updateSelectionIndex(result, removeFromSelectionIndex, prefix -> { });
        return result;
    }

    private void updateSelectionIndex(
        TopicSelections result,
        Consumer<String> removeFromSelectionIndex,
        Consumer<String> addToSelectionIndex) {
        if (result != this) {
            final Set<String> before = addedPathPrefixes();
            final Set<String> after = result.addedPathPrefixes();
            before.stream().filter(prefix -> !after.contains(prefix)).forEach(removeFromSelectionIndex);
            after.stream().filter(prefix -> !before.contains(prefix)).forEach(addToSelectionIndex);
        }
    }

    private Set<String> addedPathPrefixes() {
        final Set<String> result = new HashSet<>();
        for (int i = 0; i < selectors.length; i++) {
            if (subscribed[i]) {
                selectors[i].forEachPathPrefix(result::add);
            }
        }
        return result;
    }

    /**
     * @param path a path prefix
     * @return whether a selector that adds topics has the path prefix
     */
    public boolean selectionHasEqualPathPrefix(String path) {
        for (int i = 0; i < selectors.length; i++) {
            if (subscribed[i] && selectors[i].hasPathPrefix(path::equals)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mark these selections as shared, so that {@link #selects} always uses the cache.
     */
    public void setMemoized() {
        memoized = true;
    }

    public boolean selects(String topicPath, SelectionCache cache) {
        if (memoized || selectors.length > MEMOIZE_THRESHOLD) {
            return cache.selects(this, topicPath, this::confirmSelects);
        }

        // Newest first: the first selector that surely selects the path decides. An undecided one
        // hands the whole question to the cache. No match means not selected.
        for (int i = selectors.length - 1; i >= 0; i--) {
            InternalTopicSelector.SelectionResult cheap = selectors[i].cheapSelects(topicPath);
            if (cheap == InternalTopicSelector.SelectionResult.SELECTS) {
                return subscribed[i];
            }
            else if (cheap == InternalTopicSelector.SelectionResult.UNKNOWN) {
                return cache.selects(this, topicPath, this::confirmSelects);
            }
        }
        return false;
    }

    private boolean confirmSelects(SelectionCache cache, String topicPath) {
        for (int i = selectors.length - 1; i >= 0; i--) {
            InternalTopicSelector s = selectors[i];
            InternalTopicSelector.SelectionResult cheap = s.cheapSelects(topicPath);
            // Undecided selectors are resolved through the cache, keeping the same newest-wins
            // order.
            if (cheap == InternalTopicSelector.SelectionResult.SELECTS ||
                    cheap == InternalTopicSelector.SelectionResult.UNKNOWN && cache.confirmSelects(s, topicPath)) {
                return subscribed[i];
            }
        }
        return false;
    }

    /**
     * Build a list of topic selection events which represent this set of topic
     * selections. Should not be used where it is possible to instead interact
     * with the set of selections directly.
     */
    List<TopicSelectionEvent> asTopicSelectionEvents() {
        List<TopicSelectionEvent> selectionEvents = new ArrayList<>(selectors.length);
        forEach((selector, add) ->
                selectionEvents.add(
                        new TopicSelectionEvent(
                                selector,
                                add ? TopicSelectionType.ADD : TopicSelectionType.REMOVE)));
        return selectionEvents;
    }

    /**
     * @return the selections in order, as reported to clients
     */
    public List<InternalTopicSelection> toTopicSelectionList() {
        final List<InternalTopicSelection> result = new ArrayList<>(selectors.length);
        forEach((selector, add) ->
            result.add(
                new InternalTopicSelection(
                    selector,
                    add ? TopicSelection.Type.SELECT : TopicSelection.Type.DESELECT)));
        return result;
    }

    public <T extends TreeNode<T>, R extends T> Set<R> selectFrom(
            TreeRoot<T> tree,
            Class<? extends R> resultClass) {
        // Applied oldest first, so a later removal takes away topics an earlier addition put in,
        // and a later addition puts them back.
        Set<R> result = new HashSet<>();
        for (int i = 0; i < selectors.length; i++) {
            if (subscribed[i]) {
                selectors[i].selectFrom(tree, resultClass, result::add);
            }
            else {
                selectors[i].selectFrom(tree, resultClass, result::remove);
            }
        }
        return result;
    }

    public void forEach(BiConsumer<InternalTopicSelector, Boolean> consumer) {
        for (int i = 0; i < selectors.length; i++) {
            consumer.accept(selectors[i], subscribed[i]);
        }
    }

    public static void compareTopicSelectionsSnapshots(
        TopicSelections s1,
        TopicSelections s2,
        BiConsumer<InternalTopicSelector, Boolean> removed,
        BiConsumer<InternalTopicSelector, Boolean> added) {

        if (s1 == s2) {
            return;
        }

        int index2 = 0;
        InternalTopicSelector[] selectors1 = s1.selectors;
        boolean[] subscribed1 = s1.subscribed;
        InternalTopicSelector[] selectors2 = s2.selectors;
        boolean[] subscribed2 = s2.subscribed;

        // Walks s1 while matching s2 in order. Unmatched s1 entries are reported removed, and s2
        // entries after the last match are reported added. s1 [+a, +b, -c] against s2 [+a, -c, +d]
        // reports +b removed and +d added.
        for (int index1 = 0; index1 < selectors1.length; index1++) {
            if (index2 >= selectors2.length
                || subscribed1[index1] != subscribed2[index2]
                || !selectors1[index1].equals(selectors2[index2])) {

                removed.accept(
                    selectors1[index1],
                    subscribed1[index1]);
            }
            else {
                index2++;
            }
        }

        while (index2 < selectors2.length) {
            added.accept(
                selectors2[index2],
                subscribed2[index2]);

            index2++;
        }
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Only this exact class can be equal.
        if (o == null || o.getClass() != TopicSelections.class) {
            return false;
        }

        TopicSelections other = (TopicSelections) o;

        return Arrays.equals(subscribed, other.subscribed)
                && Arrays.equals(selectors, other.selectors);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(selectors.length * 20);

        for (int i = 0; i < selectors.length; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            // Additions are marked with a check, removals with a cross.
            sb.append(subscribed[i] ? '\u2714' : '\u2718');
            sb.append(selectors[i]);
        }

        return sb.toString();
    }
}
