/*
 * Finds nodes in a topic tree on the server and tests topic paths against a selector. Tree
 * selection comes in a plain form, a range-and-filter form and a reverse form. The class-filtered
 * and unordered variants both funnel into the plain selectFrom and pass only nodes of the
 * requested class to the action. Path tests have two stages: cheapSelects gives a quick answer
 * that may be UNKNOWN, and confirmSelects, which selects delegates to, gives the definite one. The
 * relation and component defaults treat this selector as a single component with one path prefix,
 * so the component queries test only this selector.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public interface InternalTopicSelector extends TopicSelector {

    <T extends TreeNode<T>> void selectFrom(
        TreeRoot<T> tree, Consumer<T> action);

    default <T extends TreeNode<T>, R> void
    selectFrom(TreeRoot<T> tree, Class<? extends R> clazz, Consumer<R> action) {

        // Wraps the action so nodes that fail the class check are skipped rather than cast; asking
        // for a subclass passes on only nodes of that subclass.
        selectFrom(tree, n -> {
            if (clazz.isInstance(n)) {
                action.accept(clazz.cast(n));
            }
        });
    }

    <T extends TreeNode<T>> void selectFrom(
        TreeRoot<T> tree, TreeRange range, TreeFilter<? super T> filter,
        Consumer<T> action);

    <T extends TreeNode<T>> void reverseSelectFrom(
        TreeRoot<T> tree, TreeRange range, TreeFilter<? super T> filter,
        Consumer<T> action);

    // Don't care what order the accepted nodes are received in.
    default <T extends TreeNode<T>, R> void selectFromUnordered(
        TreeRoot<T> tree, Class<? extends R> clazz, Consumer<R> action) {

        selectFrom(tree, clazz, action);
    }

    /**
     * By default a selector counts as a super-selector only of a selector equal to itself.
     */
    default boolean isSuperSelector(InternalTopicSelector other) {
        return equals(other);
    }

    /**
     * A quick check that may answer UNKNOWN when a definite answer needs confirmSelects.
     */
    SelectionResult cheapSelects(String topicPath);

    boolean confirmSelects(String topicPath);

    /**
     * @param topicPath the topic path
     * @return whether this selector selects the path
     */
    default boolean selects(String topicPath) {
        return confirmSelects(topicPath);
    }

    boolean publisherSelectsAllInclusive();

    boolean publisherSelectsAllBelow();

    enum SelectionResult {
        SELECTS, DOES_NOT_SELECT, UNKNOWN
    }

    default void forEachPathPrefix(Consumer<String> action) {
        action.accept(getPathPrefix());
    }

    default boolean hasPathPrefix(Predicate<String> predicate) {
        return predicate.test(getPathPrefix());
    }

    default boolean isRelated(InternalTopicSelector s2) {
        // The relation is tested from the other selector's side, against this selector's path
        // prefix.
        return s2.isRelated(getPathPrefix());
    }

    default boolean isRelated(String path) {
        String pathPrefix = getPathPrefix();
        return ServerTopicPathUtilities.isRelated(path, pathPrefix);
    }

    default boolean allComponentSelectorsMatch(
        Predicate<InternalTopicSelector> predicate) {

        return predicate.test(this);
    }

    default boolean someComponentSelectorMatches(
        Predicate<InternalTopicSelector> predicate) {

        // Some component matches exactly when not all components fail the predicate, so this
        // result follows any override of allComponentSelectorsMatch.
        return !allComponentSelectorsMatch(predicate.negate());
    }

    default boolean allComponentsAreSubSelectorsOf(ServerPathSelector other) {
        // Decides whether this selector's path prefix lies within what the other path selector
        // covers, according to that selector's descendant qualifier. For example, with other path
        // a/b and MATCH_AND_DESCENDANTS, a prefix equal to a/b qualifies, as does any prefix that
        // isParentOf reports as below a/b.
        String pathPrefix = getPathPrefix();
        String otherPath = other.getPath();
        switch (other.getDescendantQualifier()) {
            case MATCH_AND_DESCENDANTS:
                return otherPath.equals(pathPrefix) ||
                    ServerTopicPathUtilities.isParentOf(otherPath, pathPrefix);
            // The other path itself is excluded, so an equal prefix only qualifies when this
            // selector does not select that path; a prefix under the path always qualifies.
            case DESCENDANTS_OF_MATCH:
                return
                    otherPath.equals(pathPrefix) && !selects(otherPath) ||
                    ServerTopicPathUtilities.isParentOf(
                        otherPath, pathPrefix);
            // For a plain match the other selector covers one path, so only a path selector that
            // also matches just that same path qualifies.
            default:
                return this instanceof ServerPathSelector &&
                    ((ServerPathSelector)this).getDescendantQualifier() ==
                    DescendantQualifier.MATCH &&
                    otherPath.equals(pathPrefix);
        }
    }

}
