package com.dortaria.diffusion.topics.selections;

import com.carrotsearch.hppc.ObjectObjectMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.carrotsearch.hppc.predicates.ObjectObjectPredicate;
import com.carrotsearch.hppc.procedures.ObjectObjectProcedure;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.jcip.annotations.NotThreadSafe;

/**
 * A map from scopes to the {@link TopicSelections} made within each scope.
 * <p>
 * Selections are partitioned in to scopes to allow selections to be added and removed. This is
 * useful for session filters. A session may add many selections that are grouped in the scope for
 * the session to make removal of the selection efficient.
 * <p>
 * Selections are cumulative within a scope but not between the scopes.
 */
@NotThreadSafe
public final class ScopedTopicSelections {

  /**
   * Mapping from filter source to that filter's selections.
   */
  private final ObjectObjectMap<String, TopicSelections> selections =
      HPPCFactory.createObjectObjectMap();

  /**
   * Put a topic selection into the specified scope with the given type, replacing any existing
   * selection.
   *
   * @param scope
   *          name of the scope to make the addition to
   * @param selector
   *          for the selection to be added
   * @param type
   *          of the selection
   */
  public void put(String scope, InternalTopicSelector selector, TopicSelection.Type type) {
    // HPPC returns a negative index when the key is absent. That same negative value is what
    // indexInsert expects, so it is passed on unchanged at the insert.
    int i = selections.indexOf(scope);
    if (i >= 0) {
      TopicSelections scopeSelections = selections.indexGet(i);
      TopicSelections newSelections =
          scopeSelections.with(selector, type);
      // `with` returns the same instance when nothing changes, so identity comparison avoids a
      // needless write.
      if (newSelections != scopeSelections) {
        // A scope whose selections become empty is dropped. This way numberOfScopes counts only
        // scopes that select something.
        if (TopicSelections.EMPTY.equals(newSelections)) {
          selections.indexRemove(i);
        }
        else {
          selections.indexReplace(i, newSelections);
        }
      }
    }
    else {
      TopicSelections newSelections =
          TopicSelections.EMPTY.with(selector, type);
      // No scope entry is created when the result is the EMPTY instance.
      if (TopicSelections.EMPTY != newSelections) {
        selections.indexInsert(i, scope, newSelections);
      }
    }
  }

  /**
   * Put a {@link TopicSelections} into the specified scope, replacing any existing
   * {@link TopicSelections}.
   * <p>
   * This is used to recover selection activity.
   *
   * @param scope
   *          name of the scope to put the {@link TopicSelections} into.
   * @param scopeSelections
   *          the {@link TopicSelections} for the scope.
   */
  void put(String scope, TopicSelections scopeSelections) {
    // Stores the value as given: no interning, no emptiness check and no index update. Callers do
    // those.
    selections.put(scope, scopeSelections);
  }

  /**
   * Add a topic selector to the specified scope.
   *
   * @param scope
   *          name of the scope to make the addition to
   * @param selector
   *          for the selection to be added
   * @param removeFromSelectionIndex
   *          to be called to remove paths from the selection index
   * @param addToSelectionIndex
   *          to be called to add paths to the selection index
   * @param interned
   *          contains all interned {@link TopicSelections}.
   * @return {@code true} if the selection to be added actually made a difference to this instance.
   */
  public boolean add(
      String scope,
      InternalTopicSelector selector,
      Consumer<String> removeFromSelectionIndex,
      Consumer<String> addToSelectionIndex,
      InternSet<TopicSelections> interned) {
    int i = selections.indexOf(scope);
    if (i >= 0) {
      TopicSelections scopeSelections = selections.indexGet(i);
      scopeSelections.setMemoized();
      TopicSelections newSelections =
          scopeSelections.add(
              selector,
              filterOtherSelections(i, removeFromSelectionIndex),
              addToSelectionIndex);
      if (newSelections != scopeSelections) {
        // Interning makes equal selection sets share one instance across scopes. True is returned
        // only if add produced a different instance.
        selections.indexReplace(i, interned.intern(newSelections));
        return true;
      }
    }
    else {
      // For an absent scope, i is negative. No cursor index equals it, so the prefix filter
      // consults every existing scope.
      TopicSelections newSelections =
          TopicSelections.EMPTY.add(
              selector,
              filterOtherSelections(i, removeFromSelectionIndex),
              addToSelectionIndex);
      // A new scope is always inserted and reported as a change, even if the resulting selections
      // are empty.
      selections.indexInsert(i, scope, interned.intern(newSelections));
      return true;
    }
    return false;
  }

  /**
   * Function that selects nothing.
   * @param tree ignored
   * @param clazz ignored
   * @param consumer ignored
   */
  private static void selectNothing(
      TreeRoot<?> tree,
      Class<?> clazz,
      Consumer<?> consumer) {
  }

  /**
   * Remove a topic selector from the specified scope.
   *
   * @param scope
   *          name of the scope to make the removal
   * @param selector
   *          for the selection to be removed
   * @param removeFromSelectionIndex
   *          to be called to remove paths from the selection index
   * @param interned
   *          contains all interned {@link TopicSelections}.
   * @return {@link SelectFromTree} for paths that are no longer selected when using the updated
   *         {@link ScopedTopicSelections}. Note that if no high level selection has been removed
   *         those removed low level selections must have been previously selected and so did not
   *         need filtering. Conversely if no low level selections have been removed then high level
   *         filtering is not required.
   */
  public SelectFromTree remove(
      String scope, InternalTopicSelector selector,
      Consumer<String> removeFromSelectionIndex,
      InternSet<TopicSelections> interned) {
    int i = selections.indexOf(scope);
    // An unknown scope has nothing to remove, so no paths need deselecting.
    if (i < 0) {
      return ScopedTopicSelections::selectNothing;
    }
    else {
      TopicSelections scopeSelections = selections.indexGet(i);
      scopeSelections.setMemoized();
      TopicSelections newSelections =
          scopeSelections.remove(
              selector,
              filterOtherSelections(i, removeFromSelectionIndex));
      if (newSelections != scopeSelections) {
        // The scope is gone. If others remain, the filter is built with a null scope, so every
        // remaining scope is checked and paths they still select are kept out of the result.
        if (TopicSelections.EMPTY.equals(newSelections)) {
          selections.indexRemove(i);
          if (numberOfScopes() != 0) {
            return new SelectedPathFilter(null, selector);
          }
        }
        else {
          selections.indexReplace(i, interned.intern(newSelections));
          // The scope stays. When other scopes exist, only paths not selected by those other
          // scopes are returned. The updated scope itself is excluded from the check.
          if (numberOfScopes() != 1) {
            return new SelectedPathFilter(scope, selector);
          }
        }
        // No other scope exists to filter against, so every path the selector matches is returned.
        return selector::selectFromUnordered;
      }
    }
    return ScopedTopicSelections::selectNothing;
  }

  /**
   * Removes a topic selector from all scopes.
   *
   * @param selector
   *          for the selection to be removed.
   * @param removeFromSelectionIndex
   *          to be called to remove paths from the selection index
   * @param interned
   *          contains all interned {@link TopicSelections}.
   * @return {@code true} if a removal actually made a difference to this instance.
   */
  public boolean removeFromAllScopes(
      InternalTopicSelector selector,
      Consumer<String> removeFromSelectionIndex,
      InternSet<TopicSelections> interned) {
    boolean modified = false;

    // Values are only replaced during iteration, which keeps cursor indexes valid. Emptied scopes
    // are removed after the loop.
    for (Iterator<ObjectObjectCursor<String, TopicSelections>> iterator = selections.iterator(); iterator
        .hasNext();) {
      ObjectObjectCursor<String, TopicSelections> c = iterator.next();
      TopicSelections scopeSelections = c.value;
      int index = c.index;
      scopeSelections.setMemoized();
      TopicSelections newSelections =
          scopeSelections.remove(
              selector,
              filterOtherSelections(index, removeFromSelectionIndex));
      if (newSelections != scopeSelections) {
        if (TopicSelections.EMPTY.equals(newSelections)) {
          // The EMPTY instance itself is stored, because the removeAll predicate below compares by
          // identity. Until then, later scopes in this loop still see the emptied scope as present
          // but selecting nothing.
          selections.indexReplace(index, TopicSelections.EMPTY);
        }
        else {
          selections.indexReplace(index, interned.intern(newSelections));
        }
        modified = true;
      }
    }

    if (modified) {
      // Remove scopes that have become empty
      selections.removeAll((scope, value) -> TopicSelections.EMPTY == value);
    }

    return modified;
  }

  /**
   * Removes a topic selector from all scopes but does not remove any paths from the selection
   * index.
   *
   * @param selector
   *          for the selection to be removed.
   * @return {@code true} if a removal actually made a difference to this instance.
   */
  public boolean removeFromAllScopes(InternalTopicSelector selector) {
    // A no-op remover and identity interning. The selection index is untouched and new selection
    // sets are not shared.
    return removeFromAllScopes(
        selector,
        s -> {
        },
        x -> x);
  }

  /**
   * Answer a {@link Consumer} that does not remove path prefixes from the selection index that are
   * referred to by the other selection scopes. Other selection scopes may refer to the path
   * prefixes, in which case removal would be incorrect.
   *
   * @param excludedIndex
   *          the index of the scope that is being updated.
   * @param removeFromSelectionIndex
   *          to activate to remove path prefixes from selection index
   * @return the {@link Consumer}
   */
  private Consumer<String> filterOtherSelections(
      final int excludedIndex,
      final Consumer<String> removeFromSelectionIndex) {
    // The check runs for each path the remover reports. It scans every scope, so the cost grows
    // with the number of scopes.
    return path -> {
      if (!selectionHasEqualPathPrefix(path, excludedIndex)) {
        removeFromSelectionIndex.accept(path);
      }
    };
  }

  /**
   * Determine if any selection at any scope, except the excluded index, selects paths with the
   * given prefix that are equal only in namespace and name.
   *
   * @param path
   *          the prefix to test
   * @param excludedIndex
   *          the filter index to be excluded from the search.
   * @return whether a filter other than the one at the specified index has a path prefix that
   *         selects equal paths only through namespace and name,
   */
  private boolean selectionHasEqualPathPrefix(String path, int excludedIndex) {
    for (Iterator<ObjectObjectCursor<String, TopicSelections>> iterator = selections.iterator(); iterator
        .hasNext();) {
      ObjectObjectCursor<String, TopicSelections> c = iterator.next();
      // Skips the scope being updated. A negative excludedIndex skips nothing.
      if (c.index != excludedIndex && c.value.selectionHasEqualPathPrefix(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Call {@link ObjectObjectProcedure#apply} for each scope and the associated
   * {@link TopicSelections}.
   * @param action the procedure to invoke on each scope and its associated
   * {@link TopicSelections}.
   */
  public void forEach(ObjectObjectProcedure<String, TopicSelections> action) {
    selections.forEach(action);
  }

  /**
   * The number of scopes in this {@link ScopedTopicSelections}.
   */
  int numberOfScopes() {
    return selections.size();
  }

  /**
   * Whether these selections select the given path.
   *
   * @param path
   *          a topic path
   * @param cache
   *          A cache to contain selection information while selecting.
   * @return true if the topic should be selected or false otherwise
   */
  public boolean selects(String path, SelectionCache cache) {
    for (Iterator<ObjectObjectCursor<String, TopicSelections>> iterator = selections.iterator(); iterator
        .hasNext();) {
      ObjectObjectCursor<String, TopicSelections> c = iterator.next();
      if (c.value.selects(path, cache)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Select paths matching these {@link TopicSelections}.
   *
   * @param tree
   *          of bindings of type "T extends TreeNode".
   * @param <T>
   *          type of tree node.
   * @param <R>
   *          type of tree node to return.
   * @param resultClass
   *          a subclass of type parameter "T" to be loaded and returned from the tree
   * @return a set of paths
   */
  public <T extends TreeNode<T>, R extends T> Set<R> selectFrom(
      TreeRoot<T> tree,
      Class<? extends R> resultClass) {
    Set<R> result = new HashSet<>();
    // Paths selected by several scopes appear once, as far as R's equality treats them as the
    // same.
    forEach((scope, scopeSelections) -> result.addAll(scopeSelections.selectFrom(tree, resultClass)));
    return result;
  }

  /**
   * Generated a debugging description of the selection data structure.
   *
   * @return A string showing each layer of selections.
   */
  public String diagnosticReport() {
    final StringBuilder sb = new StringBuilder();

    sb.append('{');

    forEach((scope, topicSelections) -> {
      // A length over 1 means an entry follows the opening brace, so every entry but the first
      // gets a separator.
      if (sb.length() > 1) {
        sb.append(", ");
      }
      sb.append(scope);
      sb.append(':');

      // The identity hash is shown instead of the contents. Scopes sharing an interned instance
      // show the same number.
      sb.append(System.identityHashCode(topicSelections));
    });

    sb.append('}');

    return sb.toString();
  }

  /**
   * Interface for {@link TreeNode} selection using {@link ScopedTopicSelections}.
   */
  public interface SelectFromTree {

    /**
     * Select paths matching these selections from the tree and populate them in to the result set.
     *
     * @param <T>
     *          type of {@link TreeNode} in tree.
     * @param <R>
     *          type of {@link PathBinding} in result.
     * @param tree
     *          from which to select.
     * @param resultClass
     *          type of {@link PathBinding} to be returned.
     * @param consumer
     *          to populate with paths selected from the tree.
     */
    <T extends TreeNode<T>, R extends PathBinding> void selectFrom(
        TreeRoot<T> tree,
        Class<? extends R> resultClass,
        Consumer<R> consumer);
  }

  /**
   * A selection from a tree that does not double select paths from the other selection scopes.
   */
  @NotThreadSafe
  private final class SelectedPathFilter implements SelectFromTree {

    /**
     * Filter for {@link ObjectObjectPredicate}. Filters out paths that are selected in the other
     * scopes.
     */
    final class OtherScopeFilter implements ObjectObjectPredicate<String, TopicSelections> {

      /** Path to test. {@code null} indicates that the path is selected by another scope */
      private String path;

      /**
       * Constructor
       */
      OtherScopeFilter() {
      }

      /**
       * Reset {@link OtherScopeFilter} to use a new path
       *
       * @param newPath
       *          that we want to test
       */
      void reset(String newPath) {
        path = newPath;
      }

      /**
       * After filter has been applied, answer {@code true} if the path is selected by another
       * scope.
       *
       * @return {@code true} if selected by another scope, i.e. path has been nulled.
       */
      boolean isSelected() {
        return path == null;
      }

      @Override
      public boolean apply(String key, TopicSelections value) {
        // With a null scope, key.equals(null) is false, so every scope is checked. Returning false
        // stops the HPPC forEach early.
        if (!key.equals(scope) && value.selects(path, SelectionCache.NO_CACHE)) {
          // Hit: path is selected by another scope. Stop iteration
          path = null;
          return false;
        }
        return true;
      }

    }

    /**
     * Scope to remove paths from. {@code null} indicates remove all scopes
     */
    private final String scope;

    /** A selection this filter aims to remove from. */
    private final InternalTopicSelector selector;

    /**
     * Constructor.
     *
     * @param scope
     *          to remove paths from. {@code null} indicates remove from all scopes
     * @param selector
     *          of items which we are aiming to remove by filtering.
     */
    SelectedPathFilter(
        String scope,
        InternalTopicSelector selector) {
      this.scope = scope;
      this.selector = selector;
    }

    @Override
    public <T extends TreeNode<T>, R extends PathBinding> void selectFrom(
        TreeRoot<T> tree,
        Class<? extends R> clazz,
        Consumer<R> consumer) {
      // One filter per call, reset for each path, to avoid an allocation per matched node.
      OtherScopeFilter filter = new OtherScopeFilter();
      selector.selectFromUnordered(tree, clazz, x -> {
        filter.reset(x.getPath());
        // HPPC forEach returns the predicate it was given, so the result of the scan is read
        // straight from it.
        if (!selections.forEach(filter).isSelected()) {
          consumer.accept(x);
        }
      });
    }
  }

  /**
   * Generate a map of scopes to {@link TopicSelections}.
   *
   * @return The map.
   */
  public Map<String, TopicSelections> getTopicSelections() {
    // A copy. Later changes to this instance are not reflected. Keys are unique, so toMap cannot
    // hit a duplicate key.
    return StreamSupport.stream(selections.spliterator(), false)
        .collect(Collectors.<ObjectObjectCursor<String, TopicSelections>, String, TopicSelections> toMap(
            c -> c.key,
            c -> c.value));
  }

  /**
   * Recover selection data to this object.
   *
   * @param recoveredSelections from which to recover selections.
   * @param interned a cache of {@link TopicSelections} values that have already been interned so
   * that equal selection sets are the same instance.
   * @param addToSelectionIndex to be called to add paths to the selection index
   */
  public void recoverSelections(
      ScopedTopicSelections recoveredSelections,
      InternSet<TopicSelections> interned,
      Consumer<String> addToSelectionIndex) {
    // Recovery assumes an empty target. Existing scopes would be overwritten without updating the
    // selection index.
    assert selections.isEmpty() : selections;
    recoveredSelections.forEach((scope, scopeSelections) -> {
      scopeSelections.setMemoized();
      // The interned instance is stored. Only selectors flagged as added put their path prefixes
      // in the selection index.
      put(scope, interned.intern(scopeSelections));
      scopeSelections.forEach(
          selectAddSelectors(s -> {
            s.forEachPathPrefix(addToSelectionIndex);
          }));
    });
  }

  /**
   * A {@link BiConsumer} that applies an action to the selectors flagged as added.
   *
   * @param action
   *          to perform on each added selector.
   * @return a {@link BiConsumer} that selects add selections.
   */
  private static BiConsumer<InternalTopicSelector, Boolean> selectAddSelectors(Consumer<InternalTopicSelector> action) {
    return (selector, add) -> {
      if (add) {
        action.accept(selector);
      }
    };
  }

  @Override
  public int hashCode() {
    return selections.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality and hashCode both use the scope map, so they stay consistent.
    if (!(o instanceof ScopedTopicSelections other)) {
      return false;
    }

    return selections.equals(other.selections);
  }

  @Override
  public String toString() {
    return selections.toString();
  }
}
