package com.dortaria.diffusion.collections;

/**
 * Interns values: returns one shared instance for each group of equal values.
 *
 * @param <E> the value type
 */
public interface InternSet<E> {

    /**
     * @param e a value
     * @return the shared instance equal to {@code e}; {@code e} itself if there was none
     */
    E intern(E e);
}
