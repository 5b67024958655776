/*
 * Keeps a path-to-value hierarchy for use by one thread at a time, with an optional hash index.
 * Writes pass the current root and index to a transformation and store the returned nodes as the
 * root's new children, so earlier readers see the change. The instance serves as its own result
 * consumer for path transformations. transformAndClear hands the whole tree to a new instance with
 * mapped values and leaves this one empty.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.jcip.annotations.NotThreadSafe;

/**
 * Non-thread safe HierarchyIndex implementation.
 *
 * @param <T> the value type
 */
@NotThreadSafe
final class NonThreadSafeHierarchyIndex<T>
    extends AbstractHierarchyIndexImpl<T>
    implements Consumer<Object> {

  private final NonThreadSafeTransformations<T> transformations;

  private Root root;

  private T defaultValue;

  /**
   * Holds the last value given to accept; pathTransform clears it first and returns it afterwards.
   */
  private Object result;

  private HashIndex hashIndex;

  /**
   * Constructor for an empty index, with an optional hash index.
   *
   * @param transformations transformations to apply
   * @param withHashIndex whether to have the auxiliary hash index
   * @param defaultValue the default value
   */
  NonThreadSafeHierarchyIndex(
      NonThreadSafeTransformations<T> transformations,
      boolean withHashIndex,
      T defaultValue) {

    // Builds the hash index, if wanted, before the root, because an indexed root has to be created
    // with its index.
    this(
        withHashIndex ? new HashIndex() : null,
        transformations,
        defaultValue);
  }

  private NonThreadSafeHierarchyIndex(
      HashIndex hashIndex,
      NonThreadSafeTransformations<T> transformations,
      T defaultValue) {
    // An indexed root and its index are created together; otherwise a plain root with no index is
    // used.
    this(
        hashIndex != null
            ? createIndexedRootNode(Transformations.EMPTY_NODES, hashIndex)
            : createRoot(Transformations.EMPTY_NODES),
        hashIndex,
        transformations,
        defaultValue);
  }

  private NonThreadSafeHierarchyIndex(
      Root root,
      HashIndex hashIndex,
      NonThreadSafeTransformations<T> transformations,
      T defaultValue) {
    this.transformations = transformations;
    this.root = root;
    this.hashIndex = hashIndex;
    this.defaultValue = defaultValue;
  }

  @Override
  protected NonThreadSafeTransformations<T> transformations() {
    return transformations;
  }

  @Override
  public Root root() {
    return root;
  }

  @Override
  public T getDefaultValue() {
    return defaultValue;
  }

  @Override
  protected T updateDefault(
      Predicate<T> shouldSet,
      UnaryOperator<T> calculateNewValue,
      UnaryOperator<T> notSetResult,
      BinaryOperator<T> setResult) {

    T oldValue = this.defaultValue;
    if (!shouldSet.test(oldValue)) {
      return notSetResult.apply(oldValue);
    }
    final T newValue = calculateNewValue.apply(oldValue);
    this.defaultValue = newValue;
    return setResult.apply(oldValue, newValue);
  }

  @Override
  protected void transform(
      Transformation transformation) {

    // Changes the existing root object, unlike the thread-safe variant, which swaps in a new one.
    this.root.setChildren(transformation.apply(root, index()));
  }

  private Index index() {
    return hashIndex != null ? hashIndex : Index.NULL_INDEX;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected <R, S> R pathTransform(
      String path,
      PathTransformation<T, R, S> transformation,
      S state) {

    // Cleared so that a transformation that never calls the consumer yields null instead of an
    // earlier call's result.
    this.result = null;
    this.root.setChildren(transformation.apply(root, defaultValue, index(), path, (Consumer<R>) this, state));
    return (R) result;
  }

  @Override
  public void accept(Object value) {
    this.result = value;
  }

  @FunctionalInterface
  private static interface IndexUpdater {
    void put(ValueNode node, int level);
  }

  @Override
  public <V> HierarchyIndex<V> transformAndClear(Function<T, V> mapper) {
    @SuppressWarnings("unchecked")
    final Function<Object, V> relaxedMapper = (Function<Object, V>) Objects.requireNonNull(mapper);

    final V newDefault = this.defaultValue == null ? null : mapper.apply(this.defaultValue);
    final Node[] rootChildren = this.root.children();

    final IndexUpdater indexUpdater;
    final NonThreadSafeHierarchyIndex<V> newHierarchyIndex;
    // The existing root and hash index move to the new instance unchanged, so the index already
    // points at the same nodes whose values get mapped in place, and no index update is needed.
    if (hashIndex != null) {
      indexUpdater = (c, l) -> {};
      newHierarchyIndex = new NonThreadSafeHierarchyIndex<V>(
          root, hashIndex, castTransformations(), newDefault);

      // This instance starts again empty, with a fresh index to match its fresh root.
      hashIndex = new HashIndex();
      root = createIndexedRootNode(Transformations.EMPTY_NODES, hashIndex);
    } else {
      // With no index to reuse, a new one is built and each mapped value node is put into it
      // together with its depth, starting at 0 for the root's children.
      final HashIndex newIndex = new HashIndex();
      indexUpdater = newIndex::put;
      newHierarchyIndex = new NonThreadSafeHierarchyIndex<V>(
          createIndexedRootNode(rootChildren, newIndex),
          newIndex,
          castTransformations(),
          newDefault);

      root = createRoot(Transformations.EMPTY_NODES);
    }
    // Runs after both instances are set up; the nodes now belong only to the returned index.
    mutateValues(relaxedMapper, rootChildren, indexUpdater, 0);

    return newHierarchyIndex;
  }

  @SuppressWarnings("unchecked")
  private <V> NonThreadSafeTransformations<V> castTransformations() {
    return (NonThreadSafeTransformations<V>) this.transformations;
  }

  private static <V> void mutateValues(
      Function<Object, V> relaxedMapper,
      Node[] children,
      IndexUpdater indexUpdater,
      int level) {
    for (Node c : children) {
      // Children arrays may have unused null slots at the end, so the first null ends the scan.
      if (c == null) break;
      // Descendants are handled before their parent, one level deeper each time.
      mutateValues(relaxedMapper, c.children(), indexUpdater, level + 1);
      if (c instanceof ValueNode) {
        final ValueNode v = (ValueNode)c;
        final Object oldValue = v.value();
        // Nodes without a value are not mapped and not put into a new index.
        if (oldValue != null) {
          final V newValue = relaxedMapper.apply(oldValue);
          v.changeValue(newValue);
          indexUpdater.put(v, level);
        }
      }
    }
  }
}
