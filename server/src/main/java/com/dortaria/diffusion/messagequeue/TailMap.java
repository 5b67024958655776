package com.dortaria.diffusion.messagequeue;

import com.carrotsearch.hppc.IntIntHashMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.carrotsearch.hppc.procedures.IntIntProcedure;

import net.jcip.annotations.NotThreadSafe;

/**
 * Maps partition keys to the cursors of the partitions' tail elements in a ring buffer queue.
 */
@NotThreadSafe
final class TailMap extends IntIntHashMap {

    /**
     * Constructor.
     *
     * @param expectedElements the number of entries expected
     * @param loadFactor the load factor
     */
    TailMap(int expectedElements, double loadFactor) {
        super(expectedElements, loadFactor);
    }

    /**
     * Moves cursors after the ring buffer has doubled: cursors below {@code head} move up by
     * {@code offset}.
     *
     * @param head the head of the ring buffer
     * @param offset the old capacity
     */
    void offsetValues(int head, int offset) {
        for (IntIntCursor c : this) {
            if (c.value < head) {
                indexReplace(c.index, c.value + offset);
            }
        }
    }

    /**
     * Applies a procedure to a copy of the entries, so the procedure may change this map.
     *
     * @param procedure the procedure
     */
    void forEachSafe(IntIntProcedure procedure) {
        new IntIntHashMap(this).forEach(procedure);
    }
}
