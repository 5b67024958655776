/*
 * Keeps a path-to-value hierarchy that many threads can read while writers take turns. Writers
 * lock on this instance, run a transformation against the current root and install a new Root
 * built from the transformation's output. The hash index, when present, is copied before each
 * write, so the new root and its index are published together. Readers use the volatile root field
 * with no lock, and the default value changes through compare-and-set.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * A thread-safe {@link HierarchyIndex} implementation.
 *
 * @param <T> the type of the indexed values.
 */
@ThreadSafe
final class ThreadSafeHierarchyIndex<T> extends AbstractHierarchyIndexImpl<T> {

  /**
   * Every instance starts from this single shared root; it is never changed here, because writes
   * put a new Root in the field instead of altering the current one.
   */
  private static final Root EMPTY_ROOT = createRoot(Transformations.EMPTY_NODES);

  private final ThreadSafeTransformations<T> transformations;

  /**
   * Volatile so that readers see the most recent root without locking; only writers holding the
   * lock assign it.
   */
  @GuardedBy("this - writes only")
  private volatile Root root;

  private final AtomicReference<T> defaultValue = new AtomicReference<>();

  @GuardedBy("this")
  private CopyOnWriteHashIndex hashIndex;

  ThreadSafeHierarchyIndex(
      ThreadSafeTransformations<T> transformations,
      boolean withHashIndex,
      T defaultValue) {

    this.transformations = transformations;
    this.root = EMPTY_ROOT;
    this.defaultValue.set(defaultValue);

    hashIndex = withHashIndex ? new CopyOnWriteHashIndex() : null;
  }

  @Override
  protected ThreadSafeTransformations<T> transformations() {
    return transformations;
  }

  @Override
  public Root root() {
    return root;
  }

  @Override
  public T getDefaultValue() {
    return defaultValue.get();
  }

  @Override
  protected T updateDefault(
      Predicate<T> shouldSet,
      UnaryOperator<T> calculateNewValue,
      UnaryOperator<T> notSetResult,
      BinaryOperator<T> setResult) {

    T oldValue;
    T newValue;
    // Retries until no other thread changed the default between the read and the compare-and-set,
    // so shouldSet and calculateNewValue may run more than once; the comparison is by reference.
    do {
      oldValue = defaultValue.get();
      if (!shouldSet.test(oldValue)) {
        return notSetResult.apply(oldValue);
      }
      newValue = calculateNewValue.apply(oldValue);
    } while (!defaultValue.compareAndSet(oldValue, newValue));
    return setResult.apply(oldValue, newValue);
  }

  @Override
  protected void transform(
      Transformation transformation) {

    synchronized (this) {
      if (hashIndex != null) {
        // Works on a copy so that the index reachable from the current root stays unchanged while
        // the transformation fills in the new one.
        CopyOnWriteHashIndex newIndex = new CopyOnWriteHashIndex(hashIndex);
        root = createIndexedRootNode(transformation.apply(root, newIndex), newIndex);
        hashIndex = newIndex;
      } else {
        root = createRoot(transformation.apply(root, Index.NULL_INDEX));
      }
    }
  }

  @NotThreadSafe
  private static class Result<R> {
    private R value;

    void set(R v) {
      this.value = v;
    }
  }

  @Override
  protected <R, S> R pathTransform(
      String path,
      PathTransformation<T, R, S> transformation,
      S state) {

    // Collects the value the transformation passes to result::set; it lives only inside this call,
    // so the lock already orders its write before the read below.
    final Result<R> result = new Result<>();
    synchronized (this) {
      if (hashIndex != null) {
        CopyOnWriteHashIndex newIndex = new CopyOnWriteHashIndex(hashIndex);
        root = createIndexedRootNode(
            transformation.apply(root, defaultValue.get(), newIndex, path, result::set, state),
            newIndex);
        hashIndex = newIndex;
      } else {
        root = createRoot(
            transformation.apply(root, defaultValue.get(), Index.NULL_INDEX, path, result::set, state));
      }
    }
    // Stays null if the transformation never called the callback.
    return result.value;
  }

  @Override
  public <V> HierarchyIndex<V> transformAndClear(Function<T, V> mapper) {
    throw new UnsupportedOperationException();
  }
}
