/*
 * Selects the node at one exact topic path and, depending on its descendant qualifier, that node's
 * descendants. Each tree method looks the path up with findDescendant and does nothing when no
 * node exists there. Otherwise it hands the node to the shared forward or reverse expansion, and
 * the ranged forms first derive the node's depth from the part count of its path.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Server-side equivalent of {@link PathSelector}.
 *
 */
@Immutable
public final class ServerPathSelector
    extends PathSelector
    implements NonSetServerTopicSelector {

    ServerPathSelector(SelectorComponents components) {
        super(components);
    }

    @Override
    public SelectionResult cheapSelects(String topicPath) {
        // The prefix check rules out most paths cheaply. For the rest, exact path matching is
        // confirmed on the spot, so this method never returns UNKNOWN.
        if (NonSetServerTopicSelector.super.cheapSelects(topicPath) ==
            SelectionResult.UNKNOWN && confirmSelects(topicPath)) {
            return SelectionResult.SELECTS;
        }

        return SelectionResult.DOES_NOT_SELECT;
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(
        @SuppressWarnings("TypeMayBeWeakened") TreeRoot<T> tree,
        Consumer<T> result) {

        T node = tree.findDescendant(getPath());
        if (node != null) {
            selectDescendants(node, result);
        }
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(
        @SuppressWarnings("TypeMayBeWeakened") TreeRoot<T> tree,
        TreeRange range, TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        T node = tree.findDescendant(getPath());
        if (node != null) {
            int depth = TopicPathUtilities.countParts(node.getPath());
            selectDescendants(node, depth, consumer, range, filter);
        }
    }

    @Override
    public <T extends TreeNode<T>> void reverseSelectFrom(
        @SuppressWarnings("TypeMayBeWeakened") TreeRoot<T> tree,
        TreeRange range, TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        T node = tree.findDescendant(getPath());
        if (node != null) {
            int depth = TopicPathUtilities.countParts(node.getPath());
            reverseSelectDescendants(node, depth, consumer, range, filter);
        }
    }

    @Override
    public boolean isSuperSelector(InternalTopicSelector other) {
        // Besides equality, this covers another selector whose components all lie within this
        // selector's path and qualifier. For example, a selector with prefix a/b counts when this
        // selector selects a/b with MATCH_AND_DESCENDANTS.
        return equals(other) || other.allComponentsAreSubSelectorsOf(this);
    }

}
