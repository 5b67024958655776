package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A read-only view of a hierarchy index.
 * <p>
 * A {@link HierarchyIndexView} presents a mapping from paths to values.
 *
 * @param <T> the type mapped to by a {@link HierarchyIndexView}.
 */
public interface HierarchyIndexView<T> {

  /**
   * Finds the value of the closest entry along the given path.
   *
   * @return the first non-null value.
   */
  T find(String path);

  /**
   * Finds the value of the closest entry along the given path, together with the path of
   * that entry.
   *
   * @return the value and the path of the closest prefix entry of the path.
   */
  Pair<T, String> findWithPath(String path);

  /**
   * Finds the value of the closest entry along the given path, together with the paths of the
   * descendant entries.
   *
   * @return the closest prefix entry of the path and a set of descendant paths.
   */
  Pair<T, Set<String>> findWithDescendantPaths(String path);

  /**
   * Return the value associated with the path or {@code null} if there is no value.
   *
   * @return the value associated with the path or {@code null} if there is no value.
   */
  T get(String path);

  /**
   * @return the default value.
   */
  T getDefaultValue();

  /**
   * @return whether there is an entry for the given path and whether it has descendants.
   */
  HasEntry hasEntry(String path);

  /**
   * Performs the given action for each entry in this {@link HierarchyIndexView}.
   *
   * @param action the action to apply on each entry.
   */
  void forEach(BiConsumer<String, ? super T> action);

  /**
   * Performs an action for each entry, passing also a predicate about the paths that the
   * entry's region excludes.
   *
   * @param action the region consumer to apply to each region.
   */
  void forEachWithExcludedPaths(RegionConsumer<? super T> action);

  /**
   * A stepwise operation on a partial result (the {@code A} argument) over a hierarchy entry.
   *
   * @param <A> the type of the partial result.
   * @param <T> the type of the hierarchy entries to reduce.
   */
  @FunctionalInterface
  interface Reducer<A, T> {

    /**
     * Applies the reduction to an {@code A} type partial result and a {@code T} type hierarchy
     * entry.
     *
     * @param accumulation the {@code A} type partial result or initial value.
     * @param key the key (path) of the entry over which the reduction is applied.
     * @param value the value of the entry over which the reduction is applied.
     * @return the {@code A} type result of the stepwise reduction.
     */
    A apply(A accumulation, String key, T value);
  }

  /**
   * An action to apply on a region, where the region is specified by an entry
   * and a predicate about paths that the region excludes.
   *
   * @param <T> the type of the value to consume.
   */
  @FunctionalInterface
  interface RegionConsumer<T> {

    /**
     * Applies this consumer to its arguments.
     *
     * @param origin the origin path of the region.
     * @param value the value that applies to the region.
     * @param path a path of the region.
     * @param excludedPaths a predicate which holds on the paths that the region excludes.
     */
    void accept(String origin, T value, String path, Predicate<String> excludedPaths);
  }

  /**
   * @return whether no path is mapped in this {@link HierarchyIndexView}.
   */
  boolean isEmpty();

  /**
   * @return the number of mapped paths.
   */
  int size();

  /**
   * Reduces the entries along the given path to a value of type {@code A} with a reducer,
   * from descendant to ancestor.
   *
   * @param path a path.
   * @param initial an initial value.
   * @param reducer a function to apply in a step.
   * @return the resulting value.
   */
  <A> A reverseReduce(String path, A initial, Reducer<A, ? super T> reducer);

  /**
   * Reduces the entries along the given path to a value of type {@code A} with a reducer,
   * from ancestor to descendant.
   *
   * @param path a path.
   * @param initial an initial value.
   * @param reducer a function to apply in a step.
   * @return the resulting value.
   */
  <A> A forwardReduce(String path, A initial, Reducer<A, ? super T> reducer);

  /**
   * Reduces the values that may apply to the paths a selector selects: the value each path prefix of the selector
   * inherits, and the value of every entry below a path prefix.
   *
   * @param selector the selector.
   * @param initial the initial value.
   * @param reducer the reducer.
   * @param <A> the type of the reduction.
   * @return the value of the reduction.
   */
  default <A> A reduce(InternalTopicSelector selector, A initial, Reducer<A, ? super T> reducer) {
    final List<String> prefixes = new ArrayList<>();
    selector.forEachPathPrefix(prefixes::add);
    final List<A> accumulation = new ArrayList<>(1);
    accumulation.add(initial);
    for (String prefix : prefixes) {
      final Pair<T, String> inherited = findWithPath(prefix);
      if (inherited.getFirst() != null) {
        accumulation.set(0, reducer.apply(accumulation.get(0), inherited.getSecond(), inherited.getFirst()));
      }
    }
    forEach((path, value) -> {
      for (String prefix : prefixes) {
        if (ServerTopicPathUtilities.isParentOf(prefix, path)) {
          accumulation.set(0, reducer.apply(accumulation.get(0), path, value));
          return;
        }
      }
    });
    return accumulation.get(0);
  }

  /**
   * Return a stream of the values along the given path, from descendant to ancestor.
   *
   * @param path a path.
   * @return the stream of values along the given {@code path}.
   */
  public Stream<T> reverseValues(String path);

  /**
   * Return a stream of the values along the given path, from ancestor to descendant.
   *
   * @param path a path.
   * @return the stream of values along the given {@code path}.
   */
  public Stream<T> forwardValues(String path);

  /**
   * Return a stream of the values of the descendants of a given path prefix.
   *
   * @param path the prefix path of the descendants.
   * @return the stream of descendants for the given path prefix.
   */
  public Stream<T> descendants(String path);

  /**
   * Entry status for a given path.
   */
  public enum HasEntry {

    /** The path has no value and no descendant values. */
    NO_ENTRY_NO_DESCENDANTS,

    /** The given path has no value, but it has descendant values. */
    NO_ENTRY_HAS_DESCENDANTS,

    /** The path has a value, but no descendant values. */
    HAS_ENTRY_NO_DESCENDANTS,

    /** The path has a value, and descendant values. */
    HAS_ENTRY_HAS_DESCENDANTS;

    /**
     * True for both HAS_ENTRY constants, whatever the descendants are. A path that only has
     * descendant values still reports false here.
     */
    public boolean hasEntry() {
      return this == HAS_ENTRY_NO_DESCENDANTS || this == HAS_ENTRY_HAS_DESCENDANTS;
    }

    /**
     * Independent of hasEntry(): each of the four constants is one combination of the two flags,
     * so callers can test either flag alone.
     */
    public boolean hasDescendants() {
      return this == NO_ENTRY_HAS_DESCENDANTS || this == HAS_ENTRY_HAS_DESCENDANTS;
    }
  }
}
