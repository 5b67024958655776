package com.dortaria.diffusion.collections;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * An intern set that holds its values weakly, so a value no longer used elsewhere can be
 * collected.
 *
 * @param <E> the value type
 */
@ThreadSafe
public final class WeakInternSet<E> implements InternSet<E> {

    private final Map<E, WeakReference<E>> theValues = new WeakHashMap<>();

    @Override
    public synchronized E intern(E e) {
        final WeakReference<E> ref = theValues.get(e);
        final E existing = ref == null ? null : ref.get();
        if (existing != null) {
            return existing;
        }
        theValues.put(e, new WeakReference<>(e));
        return e;
    }
}
