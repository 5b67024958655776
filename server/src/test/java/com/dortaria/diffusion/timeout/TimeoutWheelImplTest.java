/*
 * Drains a one-tick wheel whose first callback, while it runs, schedules another timeout into the
 * same tick and cancels one already there.
 */
package com.dortaria.diffusion.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Timeouts expired by a {@link TimeoutWheelImpl}.
 */
class TimeoutWheelImplTest {

    private final List<String> fired = new ArrayList<>();

    @Test
    void aCallbackMayGrowTheTickBeingDrainedAndCancelAnotherTimeoutInIt() {
        // One tick with room for two timeouts.
        final TimeoutWheelImpl wheel = new TimeoutWheelImpl(1024, 1, 2);
        // A holder, since the first callback must reach b, which is scheduled after it.
        final Cancellable[] b = new Cancellable[1];
        wheel.scheduleTimeout(now -> {
            fired.add("a");
            wheel.scheduleTimeout(then -> fired.add("c"), 0, TimeUnit.MILLISECONDS);
            b[0].cancel();
        }, 0, TimeUnit.MILLISECONDS);
        b[0] = wheel.scheduleTimeout(now -> fired.add("b"), 0, TimeUnit.MILLISECONDS);

        wheel.drain();
        // c runs in the same drain, and b, cancelled before its turn, never fires.
        assertEquals(List.of("a", "c"), fired);
    }
}
