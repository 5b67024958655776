package com.dortaria.diffusion.java8;

import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Adapts lambdas that throw checked exceptions to the standard functional interfaces.
 * <p>
 * The {@code rethrow} methods let a checked exception pass through the standard interface
 * unchanged. Each declares {@code throws E} so that the caller can name the exception that the
 * lambda may throw.
 */
public final class LambdaCheckedExceptionWorkarounds {

    private LambdaCheckedExceptionWorkarounds() {
    }

    /**
     * A runnable that may throw a checked exception.
     *
     * @param <E> the exception type
     */
    @FunctionalInterface
    public interface ExceptionalRunnable<E extends Throwable> {
        /**
         * @throws E if the action fails
         */
        void run() throws E;
    }

    /**
     * A consumer that may throw a checked exception.
     *
     * @param <T> the argument type
     * @param <E> the exception type
     */
    @FunctionalInterface
    public interface ExceptionalConsumer<T, E extends Throwable> {
        /**
         * @param t the argument
         * @throws E if the action fails
         */
        void accept(T t) throws E;
    }

    /**
     * A bi-consumer that may throw a checked exception.
     *
     * @param <T> the first argument type
     * @param <U> the second argument type
     * @param <E> the exception type
     */
    @FunctionalInterface
    public interface ExceptionalBiConsumer<T, U, E extends Throwable> {
        /**
         * @param t the first argument
         * @param u the second argument
         * @throws E if the action fails
         */
        void accept(T t, U u) throws E;
    }

    /**
     * A function that may throw a checked exception.
     *
     * @param <T> the argument type
     * @param <R> the result type
     * @param <E> the exception type
     */
    @FunctionalInterface
    public interface ExceptionalFunction<T, R, E extends Throwable> {
        /**
         * @param t the argument
         * @return the result
         * @throws E if the function fails
         */
        R apply(T t) throws E;
    }

    /**
     * Adapts an exceptional runnable to a {@link Runnable}; exceptions pass through unchanged.
     *
     * @param <E> the exception the caller declares
     * @param runnable the runnable
     * @return the adapted runnable
     * @throws E never by this call; declared so callers can name what the runnable throws
     */
    public static <E extends Throwable> Runnable rethrow(ExceptionalRunnable<?> runnable) throws E {
        return () -> {
            try {
                runnable.run();
            }
            catch (Throwable ex) {
                throw LambdaCheckedExceptionWorkarounds.<RuntimeException>sneakyThrow(ex);
            }
        };
    }

    /**
     * Adapts an exceptional consumer to a {@link Consumer}; exceptions pass through unchanged.
     *
     * @param <T> the argument type
     * @param <E> the exception the caller declares
     * @param consumer the consumer
     * @return the adapted consumer
     * @throws E never by this call; declared so callers can name what the consumer throws
     */
    public static <T, E extends Throwable> Consumer<T> rethrow(ExceptionalConsumer<T, ?> consumer)
        throws E {
        return t -> {
            try {
                consumer.accept(t);
            }
            catch (Throwable ex) {
                throw LambdaCheckedExceptionWorkarounds.<RuntimeException>sneakyThrow(ex);
            }
        };
    }

    /**
     * Adapts an exceptional bi-consumer to a {@link BiConsumer}; exceptions pass through
     * unchanged.
     *
     * @param <T> the first argument type
     * @param <U> the second argument type
     * @param <E> the exception the caller declares
     * @param consumer the consumer
     * @return the adapted consumer
     * @throws E never by this call; declared so callers can name what the consumer throws
     */
    public static <T, U, E extends Throwable> BiConsumer<T, U> rethrow(
        ExceptionalBiConsumer<T, U, ?> consumer) throws E {
        return (t, u) -> {
            try {
                consumer.accept(t, u);
            }
            catch (Throwable ex) {
                throw LambdaCheckedExceptionWorkarounds.<RuntimeException>sneakyThrow(ex);
            }
        };
    }

    /**
     * Adapts an exceptional function to a {@link Function}; exceptions pass through unchanged.
     *
     * @param <T> the argument type
     * @param <R> the result type
     * @param <E> the exception the caller declares
     * @param function the function
     * @return the adapted function
     * @throws E never by this call; declared so callers can name what the function throws
     */
    public static <T, R, E extends Throwable> Function<T, R> rethrowFunction(
        ExceptionalFunction<T, R, ?> function) throws E {
        return t -> {
            try {
                return function.apply(t);
            }
            catch (Throwable ex) {
                throw LambdaCheckedExceptionWorkarounds.<RuntimeException>sneakyThrow(ex);
            }
        };
    }

    /**
     * Adapts an exceptional function to a {@link Function} that wraps checked exceptions in a
     * {@link CompletionException}, for use in completion stages. Unchecked exceptions pass
     * through unchanged.
     *
     * @param <T> the argument type
     * @param <R> the result type
     * @param function the function
     * @return the adapted function
     */
    public static <T, R> Function<T, R> rethrowAsCompletionException(
        ExceptionalFunction<T, R, ?> function) {
        return t -> {
            try {
                return function.apply(t);
            }
            catch (RuntimeException | Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new CompletionException(ex);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }
}
