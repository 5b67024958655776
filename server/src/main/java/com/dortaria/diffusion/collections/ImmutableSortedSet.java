package com.dortaria.diffusion.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * An immutable set in the natural order of its elements. Changes return new sets.
 *
 * @param <E> the element type, whose instances must be mutually comparable
 */
@Immutable
public final class ImmutableSortedSet<E> extends ImmutableSet<E> implements SortedSet<E> {

    private static final ImmutableSortedSet<Object> EMPTY = new ImmutableSortedSet<>(new TreeSet<>());

    /** Never changed after construction. */
    private final TreeSet<E> theSorted;

    private ImmutableSortedSet(TreeSet<E> elements) {
        super(elements);
        theSorted = elements;
    }

    /**
     * @param <E> the element type
     * @return the empty set
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSortedSet<E> empty() {
        return (ImmutableSortedSet<E>) EMPTY;
    }

    /**
     * @param <E> the element type
     * @param elements the elements
     * @return a set of the elements
     */
    @SafeVarargs
    public static <E> ImmutableSortedSet<E> of(E... elements) {
        final TreeSet<E> set = new TreeSet<>();
        Collections.addAll(set, elements);
        return new ImmutableSortedSet<>(set);
    }

    /**
     * @param <E> the element type
     * @param elements the elements
     * @return a set of the elements; {@code elements} itself if it is an immutable sorted set
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSortedSet<E> from(Collection<? extends E> elements) {
        if (elements instanceof ImmutableSortedSet) {
            return (ImmutableSortedSet<E>) elements;
        }
        return elements.isEmpty() ? empty() : new ImmutableSortedSet<>(new TreeSet<>(elements));
    }

    @Override
    public ImmutableSortedSet<E> with(E e) {
        if (contains(e)) {
            return this;
        }
        final TreeSet<E> set = new TreeSet<>(theSorted);
        set.add(e);
        return new ImmutableSortedSet<>(set);
    }

    @Override
    public ImmutableSortedSet<E> without(E e) {
        return contains(e) ? without(x -> x.equals(e)) : this;
    }

    @Override
    public ImmutableSortedSet<E> without(Predicate<? super E> filter) {
        final TreeSet<E> set = new TreeSet<>(theSorted);
        return set.removeIf(filter) ? new ImmutableSortedSet<>(set) : this;
    }

    @Override
    public Comparator<? super E> comparator() {
        return null;
    }

    @Override
    public SortedSet<E> subSet(E fromElement, E toElement) {
        return Collections.unmodifiableSortedSet(theSorted.subSet(fromElement, toElement));
    }

    @Override
    public SortedSet<E> headSet(E toElement) {
        return Collections.unmodifiableSortedSet(theSorted.headSet(toElement));
    }

    @Override
    public SortedSet<E> tailSet(E fromElement) {
        return Collections.unmodifiableSortedSet(theSorted.tailSet(fromElement));
    }

    @Override
    public E first() {
        return theSorted.first();
    }

    @Override
    public E last() {
        return theSorted.last();
    }
}
