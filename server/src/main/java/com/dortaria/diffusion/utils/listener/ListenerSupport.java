package com.dortaria.diffusion.utils.listener;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds listeners and notifies them. A failing listener does not stop the others being notified.
 *
 * @param <L> the listener type
 */
public interface ListenerSupport<L> {

    /**
     * Adds a listener.
     *
     * @param listener the listener
     */
    void add(L listener);

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    void remove(L listener);

    /**
     * @return true if there are no listeners
     */
    boolean isEmpty();

    /**
     * Applies an action to each listener, in the order they were added.
     *
     * @param action the action
     */
    void apply(Consumer<? super L> action);

    /**
     * Applies an action with one argument to each listener.
     *
     * @param <A> the argument type
     * @param action the action
     * @param a the argument
     */
    default <A> void apply(BiConsumer<? super L, A> action, A a) {
        apply(l -> action.accept(l, a));
    }

    /**
     * Applies an action with two arguments to each listener.
     *
     * @param <A> the first argument type
     * @param <B> the second argument type
     * @param action the action
     * @param a the first argument
     * @param b the second argument
     */
    default <A, B> void apply(Action2<? super L, A, B> action, A a, B b) {
        apply(l -> action.accept(l, a, b));
    }

    /**
     * Applies an action with three arguments to each listener.
     *
     * @param <A> the first argument type
     * @param <B> the second argument type
     * @param <C> the third argument type
     * @param action the action
     * @param a the first argument
     * @param b the second argument
     * @param c the third argument
     */
    default <A, B, C> void apply(Action3<? super L, A, B, C> action, A a, B b, C c) {
        apply(l -> action.accept(l, a, b, c));
    }

    /**
     * A listener action with two arguments.
     *
     * @param <L> the listener type
     * @param <A> the first argument type
     * @param <B> the second argument type
     */
    @FunctionalInterface
    interface Action2<L, A, B> {
        /**
         * @param listener the listener
         * @param a the first argument
         * @param b the second argument
         */
        void accept(L listener, A a, B b);
    }

    /**
     * A listener action with three arguments.
     *
     * @param <L> the listener type
     * @param <A> the first argument type
     * @param <B> the second argument type
     * @param <C> the third argument type
     */
    @FunctionalInterface
    interface Action3<L, A, B, C> {
        /**
         * @param listener the listener
         * @param a the first argument
         * @param b the second argument
         * @param c the third argument
         */
        void accept(L listener, A a, B b, C c);
    }
}
