package com.dortaria.diffusion.statistics.metriccollectors;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BinaryOperator;

import net.jcip.annotations.ThreadSafe;

/**
 * Interns composites, so that equal composites are one object while any of
 * them is in use. Composites are held weakly.
 *
 * @param <T> the type of the composed objects
 */
@ThreadSafe
final class WeakCompositeInternSet<T> {

    private final BinaryOperator<T> composer;

    private final Map<T, WeakReference<T>> interned = new WeakHashMap<>();

    private WeakCompositeInternSet(BinaryOperator<T> composer) {
        this.composer = composer;
    }

    /**
     * Create a set.
     *
     * @param composer composes two objects
     * @param <T> the type of the composed objects
     * @return the set
     */
    static <T> WeakCompositeInternSet<T> create(BinaryOperator<T> composer) {
        return new WeakCompositeInternSet<>(composer);
    }

    /**
     * Compose two objects and intern the result.
     *
     * @param a one
     * @param b the other
     * @return the interned composite
     */
    synchronized T internComposite(T a, T b) {
        final T composite = composer.apply(a, b);
        final WeakReference<T> existingReference = interned.get(composite);
        final T existing = existingReference == null ? null : existingReference.get();
        if (existing != null) {
            return existing;
        }
        interned.put(composite, new WeakReference<>(composite));
        return composite;
    }
}
