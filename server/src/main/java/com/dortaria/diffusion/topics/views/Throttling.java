package com.dortaria.diffusion.topics.views;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Throttling for selection.
 * Immutable class to store the throttling configuration used
 * for selections.
 *
 */
@Immutable
public final class Throttling {

    private final int updates;
    private final long periodMilliseconds;

    /**
     * @param updates number of updates.
     * @param period in which updates are counted.
     * @param periodUnit unit in which period is stated.
     */
    Throttling(int updates, long period, TimeUnit periodUnit) {
        this.updates = updates;
        // TimeUnit.toMillis truncates sub-millisecond periods and saturates on overflow. For
        // example, 1500 microseconds is stored as 1 ms. Equality uses the stored milliseconds, so
        // 1 SECONDS equals 1000 MILLISECONDS.
        this.periodMilliseconds = periodUnit.toMillis(period);
    }

    public int getUpdates() {
        return updates;
    }

    public long getPeriodMilliseconds() {
        return periodMilliseconds;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals.
        return Integer.hashCode(updates) * 31
            + Long.hashCode(periodMilliseconds);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Throttling)) {
            return false;
        }
        Throttling other = (Throttling) o;
        return updates == other.updates
            && periodMilliseconds == other.periodMilliseconds;
    }

}
