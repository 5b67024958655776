package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread local that keeps its values in an array on {@link FastThreadLocalThread}s, and in a
 * {@link ThreadLocal} on other threads.
 *
 * @param <T> the value type
 */
@ThreadSafe
public class FastThreadLocal<T> {

    private static final AtomicInteger NEXT_INDEX = new AtomicInteger();
    private static final Object UNSET = new Object();

    private final int theIndex = NEXT_INDEX.getAndIncrement();
    private final ThreadLocal<Object> theFallback = new ThreadLocal<>();

    /**
     * @param <T> the value type
     * @param initial supplies the value of a thread that has none
     * @return a thread local with an initial value
     */
    public static <T> FastThreadLocal<T> withInitial(Supplier<? extends T> initial) {
        return new FastThreadLocal<T>() {
            @Override
            protected T initialValue() {
                return initial.get();
            }
        };
    }

    /**
     * @return the value of a thread that has none; null unless overridden
     */
    protected T initialValue() {
        return null;
    }

    /**
     * @return the calling thread's value, set from {@link #initialValue()} if it has none
     */
    @SuppressWarnings("unchecked")
    public final T get() {
        final Object value = read();
        if (value != UNSET) {
            return (T) value;
        }
        final T initial = initialValue();
        write(initial);
        return initial;
    }

    /**
     * @param value the calling thread's new value
     */
    public final void set(T value) {
        write(value);
    }

    /**
     * @param value the calling thread's new value
     * @return the calling thread's previous value, or null if it had none
     */
    @SuppressWarnings("unchecked")
    public final T getAndSet(T value) {
        final Object old = read();
        write(value);
        return old == UNSET ? null : (T) old;
    }

    /**
     * Removes the calling thread's value.
     */
    public final void remove() {
        final Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {
            ((FastThreadLocalThread) thread).setValue(theIndex, null);
        }
        else {
            theFallback.remove();
        }
    }

    private Object read() {
        final Thread thread = Thread.currentThread();
        final Object value = thread instanceof FastThreadLocalThread ?
            ((FastThreadLocalThread) thread).getValue(theIndex) :
            theFallback.get();
        return value == null ? UNSET : value == this ? null : value;
    }

    /** Null values are stored as this object, to tell them from unset ones. */
    private void write(Object value) {
        final Object stored = value == null ? this : value;
        final Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {
            ((FastThreadLocalThread) thread).setValue(theIndex, stored);
        }
        else {
            theFallback.set(stored);
        }
    }
}
