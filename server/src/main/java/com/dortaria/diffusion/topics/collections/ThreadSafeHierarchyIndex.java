/*
 * Keeps a hierarchy index whose root is swapped as a whole: readers take the volatile root with no
 * locking, and writers build a replacement under the instance monitor. Each transform or path
 * transform runs its transformation on the current root. When the hash index is enabled, it also
 * runs on a copy of the current hash index, and the new root and new index are then published
 * together. The default value sits in an atomic reference and changes through a compare-and-set
 * loop, apart from the root lock.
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

@ThreadSafe
final class ThreadSafeHierarchyIndex<T> extends AbstractHierarchyIndexImpl<T> {
    /**
     * Every instance starts from this root, built from the empty node set, so a new index holds no
     * nodes until its first transformation.
     */
    private static final Root EMPTY_ROOT = createRoot(Transformations.EMPTY_NODES);

    private final ThreadSafeTransformations<T> transformations;

    @GuardedBy("this")
    private volatile Root root;

    /** Cache of the default value. */
    private final AtomicReference<T> defaultValue =
        new AtomicReference<>();

    /**
     * Index from structure hash code to node.
     */
    @GuardedBy("this")
    private CopyOnWriteHashIndex hashIndex;

    ThreadSafeHierarchyIndex(
        ThreadSafeTransformations<T> transformations,
        boolean withHashIndex,
        T defaultValue) {
        this.transformations = transformations;
        this.root = EMPTY_ROOT;
        this.defaultValue.set(defaultValue);
        // Null means no hash index; both transform methods branch on this and pass
        // Index.NULL_INDEX instead.
        this.hashIndex = withHashIndex ? new CopyOnWriteHashIndex() : null;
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
    protected T updateDefault(Predicate<T> shouldSet,
                              UnaryOperator<T> calculateNewValue,
                              UnaryOperator<T> notSetResult,
                              BinaryOperator<T> setResult) {
        T oldValue;
        T newValue;

        // A concurrent change between the read and the compare-and-set makes the loop run again on
        // the fresh value, so shouldSet and calculateNewValue may be called more than once per
        // call.
        do {
            oldValue = defaultValue.get();

            // A failed test returns without writing anything, with the result taken from
            // notSetResult.
            if (!shouldSet.test(oldValue)) {
                return notSetResult.apply(oldValue);
            }

            newValue = calculateNewValue.apply(oldValue);

        } while (!defaultValue.compareAndSet(oldValue, newValue));

        return setResult.apply(oldValue, newValue);
    }

    @Override
    protected void transform(Transformation transformation) {
        synchronized (this) {
            if (hashIndex != null) {
                // The transformation writes into a copy, so the index paired with the current root
                // is untouched until the new root is built and both fields are replaced.
                CopyOnWriteHashIndex newIndex = new CopyOnWriteHashIndex(hashIndex);
                root = createIndexedRootNode(
                    transformation.apply(root, newIndex),
                    newIndex);
                hashIndex = newIndex;
            }
            else {
                root = createRoot(transformation.apply(root, Index.NULL_INDEX));
            }
        }
    }

    @Override
    protected <R, S> R pathTransform(String path,
        PathTransformation<T, R, S> transformation,
        S state) {
        // Holds whatever the transformation passes to result::set; if it never calls the setter,
        // null is returned.
        Result<R> result = new Result<>();
        synchronized (this) {
            if (hashIndex != null) {
                CopyOnWriteHashIndex newIndex = new CopyOnWriteHashIndex(hashIndex);
                root =
                    createIndexedRootNode(
                        transformation.apply(root, defaultValue.get(), newIndex, path, result::set, state),
                        newIndex);
                hashIndex = newIndex;
            }
            else {
                root = createRoot(
                    transformation.apply(root, defaultValue.get(), Index.NULL_INDEX, path, result::set, state));
            }
        }
        return result.value;
    }

    @Override
    public <V> HierarchyIndex<V> transformAndClear(
            Function<T, V> mapper) {
        throw new UnsupportedOperationException();
    }

    @NotThreadSafe
    private static final class Result<R> {
        private R value;

        void set(R newValue) {
            value = newValue;
        }
    }
}
