package com.dortaria.diffusion.collections;

import java.util.BitSet;
import java.util.function.IntConsumer;

/**
 * Iterates over bit sets.
 */
public final class UnsafeBitSetAccess {

    private UnsafeBitSetAccess() {
    }

    /**
     * Applies an action to the index of each set bit, in ascending order. The action may clear
     * bits of the set.
     *
     * @param bits the bit set
     * @param action the action
     */
    public static void forEach(BitSet bits, IntConsumer action) {
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            action.accept(i);
            if (i == Integer.MAX_VALUE) {
                break;
            }
        }
    }
}
