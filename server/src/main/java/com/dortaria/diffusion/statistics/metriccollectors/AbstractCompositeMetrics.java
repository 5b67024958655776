package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

/**
 * A composite of metrics delegates.
 * <p>
 * Subclasses combine delegates of the same type.
 *
 */
abstract class AbstractCompositeMetrics<S> {

    /**
     * Kept in comparator order; the difference walks below rely on it to pair up matching
     * delegates.
     */
    private final S[] delegates;

    /**
     * Constructor.
     *
     * @param delegates to receive events
     */
    protected AbstractCompositeMetrics(S[] delegates) {
        // The array is stored as given, not copied, and delegates() hands out this same array.
        this.delegates = delegates;
    }

    /**
     * Delegates for further subclassing.
     */
    protected final S[] delegates() {
        return delegates;
    }

    @Override
    public final int hashCode() {
        // Element-wise over the delegates, matching equals, so composites with equal arrays hash
        // alike.
        return Arrays.hashCode(delegates());
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Only the delegates are compared, so any two composites with equal arrays are equal,
        // whatever their subclass.
        if (!(o instanceof AbstractCompositeMetrics)) {
            return false;
        }

        AbstractCompositeMetrics<?> other = (AbstractCompositeMetrics<?>) o;

        return Arrays.equals(delegates(), other.delegates());
    }

    /**
     * Iterates over two collections of delegates, call callbacks for the delegates
     * missing from each side.
     *
     * @param a the first metrics
     * @param onlyInA callback for delegates only in a
     * @param b the second metrics
     * @param onlyInB callback for delegates only in b
     * @param comparator the order of the delegates
     */
    static <C, T extends C, S extends C> void applyToDifference(
        T a,
        Consumer<C> onlyInA,
        T b,
        Consumer<C> onlyInB,
        Comparator<S> comparator) {
        if (a instanceof AbstractCompositeMetrics) {
            AbstractCompositeMetrics<S> compositeA = (AbstractCompositeMetrics<S>) a;
            if (b instanceof AbstractCompositeMetrics) {
                applyToDifference(
                    compositeA.delegates(),
                    onlyInA,
                    ((AbstractCompositeMetrics<S>) b).delegates(),
                    onlyInB,
                    comparator);
            } else {
                applyToDifference(
                    compositeA.delegates(),
                    onlyInA,
                    (S) b,
                    onlyInB,
                    comparator);
            }
        } else {
            // Swaps sides so the array comes first, and swaps the callbacks too, so each element
            // still reaches the consumer for its own side.
            if (b instanceof AbstractCompositeMetrics) {
                applyToDifference(
                    ((AbstractCompositeMetrics<S>) b).delegates(),
                    onlyInB,
                    (S) a,
                    onlyInA, comparator);
            } else {
                // Two single metrics: equal means nothing to do; otherwise each goes to its own
                // side.
                if (!a.equals(b)) {
                    onlyInA.accept(a);
                    onlyInB.accept(b);
                }
            }
        }
    }

    private static <C, S extends C> void applyToDifference(
        S[] a,
        Consumer<C> onlyInA,
        S[] b,
        Consumer<C> onlyInB,
        Comparator<S> comparator) {

        int i = 0;
        int j = 0;

        // Sorted merge: the smaller key exists only on its own side. An equal key holding unequal
        // objects is reported on both sides, so the old one is undone and the new one applied.
        while (i < a.length && j < b.length) {
            S ea = a[i];
            S eb = b[j];
            int cmp = comparator.compare(ea, eb);
            if (cmp < 0) {
                // in a but not in b
                onlyInA.accept(ea);
                i++;
            } else if (cmp > 0) {
                // in b but not in a
                onlyInB.accept(eb);
                j++;
            } else {
                // both a and b contain this collector
                if (!ea.equals(eb)) {
                    onlyInA.accept(ea);
                    onlyInB.accept(eb);
                }
                i++;
                j++;
            }
        }

        // Whatever is left on one side has no partner on the other.
        while (i < a.length) {
            onlyInA.accept(a[i++]);
        }

        while (j < b.length) {
            onlyInB.accept(b[j++]);
        }
    }

    /**
     * Finds eb's place in a. For example, with a = [x, z] and eb = y, x is only in a; at z (cmp >
     * 0) z goes to a, y goes to b, and the walk stops.
     */
    private static <C, S extends C> void applyToDifference(
        S[] a,
        Consumer<C> onlyInA,
        S eb,
        Consumer<C> onlyInB,
        Comparator<S> comparator) {

        int i = 0;

        while (i < a.length) {
            S ea = a[i];
            int cmp = comparator.compare(ea, eb);
            if (cmp < 0) {
                onlyInA.accept(ea);
                i++;
            } else {
                if (cmp > 0 || !ea.equals(eb)) {
                    onlyInA.accept(ea);
                    onlyInB.accept(eb);
                }

                i++;

                while (i < a.length) {
                    onlyInA.accept(a[i++]);
                }

                return;
            }
        }

        // Every element of a sorts before eb, including when a is empty.
        onlyInB.accept(eb);
    }
}
