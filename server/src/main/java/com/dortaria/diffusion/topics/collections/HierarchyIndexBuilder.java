package com.dortaria.diffusion.topics.collections;

import net.jcip.annotations.Immutable;

/**
 * Builds {@link HierarchyIndex} instances. A builder is immutable: each {@code with} method returns a new builder, so a
 * builder can be kept and used to build many indexes.
 * <p>
 * By default an index is thread-safe, has a hash index for exact paths, keeps no parent links, compacts child arrays
 * on removal and has no default value.
 *
 * @param <T> the value type
 */
@Immutable
public final class HierarchyIndexBuilder<T> {

    private final boolean threadSafe;
    private final boolean hashIndex;
    private final boolean parentLinks;
    private final boolean reducedRemovalCompaction;
    private final T defaultValue;

    /**
     * Constructor for a builder with the default settings.
     */
    public HierarchyIndexBuilder() {
        this(true, true, false, false, null);
    }

    private HierarchyIndexBuilder(
        boolean threadSafe,
        boolean hashIndex,
        boolean parentLinks,
        boolean reducedRemovalCompaction,
        T defaultValue) {
        this.threadSafe = threadSafe;
        this.hashIndex = hashIndex;
        this.parentLinks = parentLinks;
        this.reducedRemovalCompaction = reducedRemovalCompaction;
        this.defaultValue = defaultValue;
    }

    /**
     * @param value whether the index may be used by several threads at once
     * @param <V> the value type, which may be narrowed
     * @return a new builder
     */
    public <V extends T> HierarchyIndexBuilder<V> withThreadSafety(boolean value) {
        return narrow(new HierarchyIndexBuilder<>(value, hashIndex, parentLinks, reducedRemovalCompaction, defaultValue));
    }

    /**
     * @param value whether the index has a hash index for fast lookup of exact paths
     * @param <V> the value type, which may be narrowed
     * @return a new builder
     */
    public <V extends T> HierarchyIndexBuilder<V> withHashIndex(boolean value) {
        return narrow(new HierarchyIndexBuilder<>(threadSafe, value, parentLinks, reducedRemovalCompaction, defaultValue));
    }

    /**
     * @param value whether each value node links to its nearest ancestor value node, as the reverse queries require
     * @param <V> the value type, which may be narrowed
     * @return a new builder
     */
    public <V extends T> HierarchyIndexBuilder<V> withParentLinks(boolean value) {
        return narrow(new HierarchyIndexBuilder<>(threadSafe, hashIndex, value, reducedRemovalCompaction, defaultValue));
    }

    /**
     * @param value whether removal may leave spare space in child arrays rather than copying them; applies only to
     *        indexes that are not thread-safe
     * @param <V> the value type, which may be narrowed
     * @return a new builder
     */
    public <V extends T> HierarchyIndexBuilder<V> withReducedRemovalCompaction(boolean value) {
        return narrow(new HierarchyIndexBuilder<>(threadSafe, hashIndex, parentLinks, value, defaultValue));
    }

    /**
     * @param value the default value
     * @return a new builder
     */
    public HierarchyIndexBuilder<T> withDefaultValue(T value) {
        return new HierarchyIndexBuilder<>(threadSafe, hashIndex, parentLinks, reducedRemovalCompaction, value);
    }

    /**
     * @return a new, empty index
     */
    public HierarchyIndex<T> build() {
        if (threadSafe) {
            return new ThreadSafeHierarchyIndex<>(
                new ThreadSafeTransformations<>(parentLinks), hashIndex, defaultValue);
        }
        return new NonThreadSafeHierarchyIndex<>(
            new NonThreadSafeTransformations<>(reducedRemovalCompaction, parentLinks), hashIndex, defaultValue);
    }

    @SuppressWarnings("unchecked")
    private static <V> HierarchyIndexBuilder<V> narrow(HierarchyIndexBuilder<?> builder) {
        return (HierarchyIndexBuilder<V>) builder;
    }
}
