package com.dortaria.diffusion.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * An immutable set that keeps the order in which its elements were given. Changes return new
 * sets.
 *
 * @param <E> the element type
 */
@Immutable
public class ImmutableSet<E> extends AbstractSet<E> {

    private static final ImmutableSet<Object> EMPTY = new ImmutableSet<>(Collections.emptySet());

    /** Never changed after construction. */
    private final Set<E> theElements;

    /**
     * Constructor.
     *
     * @param elements the elements, owned by the new set
     */
    ImmutableSet(Set<E> elements) {
        theElements = elements;
    }

    /**
     * @param <E> the element type
     * @return the empty set
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSet<E> empty() {
        return (ImmutableSet<E>) EMPTY;
    }

    /**
     * @param <E> the element type
     * @param elements the elements
     * @return a set of the elements
     */
    @SafeVarargs
    public static <E> ImmutableSet<E> of(E... elements) {
        final Set<E> set = new LinkedHashSet<>();
        Collections.addAll(set, elements);
        return new ImmutableSet<>(set);
    }

    /**
     * @param <E> the element type
     * @param elements the elements
     * @return a set of the elements; {@code elements} itself if it is an immutable set
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSet<E> from(Collection<? extends E> elements) {
        if (elements instanceof ImmutableSet) {
            return (ImmutableSet<E>) elements;
        }
        return elements.isEmpty() ? empty() : new ImmutableSet<>(new LinkedHashSet<>(elements));
    }

    /**
     * @param e an element
     * @return a set with the elements of this one and {@code e}
     */
    public ImmutableSet<E> with(E e) {
        if (contains(e)) {
            return this;
        }
        final Set<E> set = new LinkedHashSet<>(theElements);
        set.add(e);
        return new ImmutableSet<>(set);
    }

    /**
     * @param e an element
     * @return a set with the elements of this one except {@code e}
     */
    public ImmutableSet<E> without(E e) {
        return contains(e) ? without(x -> x.equals(e)) : this;
    }

    /**
     * @param filter selects the elements to leave out
     * @return a set with the elements of this one that {@code filter} does not select
     */
    public ImmutableSet<E> without(Predicate<? super E> filter) {
        final Set<E> set = new LinkedHashSet<>(theElements);
        return set.removeIf(filter) ? new ImmutableSet<>(set) : this;
    }

    @Override
    public final Iterator<E> iterator() {
        return Collections.unmodifiableSet(theElements).iterator();
    }

    @Override
    public final int size() {
        return theElements.size();
    }

    @Override
    public final boolean contains(Object o) {
        return theElements.contains(o);
    }
}
