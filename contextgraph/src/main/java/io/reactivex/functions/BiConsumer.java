package io.reactivex.functions;

/**
 * A functional interface mirroring Java 8's BiConsumer which throws.
 *
 * @param <T1> the first value type
 * @param <T2> the second value type
 */
public interface BiConsumer<T1, T2> {
    /**
     * Performs an operation with the provided values.
     *
     * @param t1 the first value
     * @param t2 the second value
     * @throws Throwable if this method needs to signal an exception
     */
    void accept(T1 t1, T2 t2) throws Throwable;
}
