package com.dortaria.diffusion.collections;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * An array indexed from zero that grows as elements are set. Unset indexes hold null.
 *
 * @param <E> the element type
 */
@NotThreadSafe
public final class ExpandableArray<E> {

    private Object[] theElements;

    /**
     * Constructor.
     */
    public ExpandableArray() {
        this(8);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity the initial capacity
     */
    public ExpandableArray(int initialCapacity) {
        theElements = new Object[Math.max(1, initialCapacity)];
    }

    /**
     * @param index the index
     * @return the element at the index, or null if none has been set
     */
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return index < theElements.length ? (E) theElements[index] : null;
    }

    /**
     * Sets the element at an index, growing the array if needed.
     *
     * @param index the index
     * @param element the element, may be null
     */
    public void set(int index, E element) {
        if (index >= theElements.length) {
            if (element == null) {
                return;
            }
            theElements = Arrays.copyOf(
                theElements,
                Math.max(index + 1, theElements.length * 2));
        }
        theElements[index] = element;
    }

    /**
     * Returns the element at an index, first setting it from a function if there is none.
     *
     * @param index the index
     * @param function creates the element from the index
     * @return the element
     */
    public E computeIfAbsent(int index, IntFunction<? extends E> function) {
        E result = get(index);
        if (result == null) {
            result = function.apply(index);
            set(index, result);
        }
        return result;
    }

    /**
     * Applies an action to each element that is set, in index order.
     *
     * @param action the action
     */
    @SuppressWarnings("unchecked")
    public void forEach(Consumer<? super E> action) {
        for (Object e : theElements) {
            if (e != null) {
                action.accept((E) e);
            }
        }
    }
}
