package com.dortaria.diffusion.lockfree.utilities;

import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.NotThreadSafe;

/**
 * Idles a thread that polls for work: it spins, then yields, then parks for times that double up
 * to a maximum. Finding work resets it.
 */
@NotThreadSafe
public final class BackOffIdleStrategy {

    private final long theMaxSpins;
    private final long theMaxYields;
    private final long theMinParkNanos;
    private final long theMaxParkNanos;
    private long theSpins;
    private long theYields;
    private long theParkNanos;

    /**
     * Constructor.
     *
     * @param maxSpins the number of spins before yielding
     * @param maxYields the number of yields before parking
     * @param minParkNanos the first park time
     * @param maxParkNanos the longest park time
     */
    public BackOffIdleStrategy(long maxSpins, long maxYields, long minParkNanos, long maxParkNanos) {
        theMaxSpins = maxSpins;
        theMaxYields = maxYields;
        theMinParkNanos = minParkNanos;
        theMaxParkNanos = maxParkNanos;
        reset();
    }

    /**
     * Idles if no work was done, or resets if some was.
     *
     * @param workCount the amount of work done in the last poll
     */
    public void idle(int workCount) {
        if (workCount > 0) {
            reset();
        }
        else if (theSpins < theMaxSpins) {
            theSpins++;
            Thread.onSpinWait();
        }
        else if (theYields < theMaxYields) {
            theYields++;
            Thread.yield();
        }
        else {
            LockSupport.parkNanos(theParkNanos);
            theParkNanos = Math.min(theParkNanos << 1, theMaxParkNanos);
        }
    }

    /**
     * Returns to spinning.
     */
    public void reset() {
        theSpins = 0;
        theYields = 0;
        theParkNanos = theMinParkNanos;
    }
}
