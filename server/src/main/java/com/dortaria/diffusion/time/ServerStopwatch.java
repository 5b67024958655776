package com.dortaria.diffusion.time;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Measures the time since the server started, that is, since this component was created. Elapsed
 * time comes from the monotonic clock, so changes to the wall clock do not affect it.
 */
@Immutable
public final class ServerStopwatch implements Stopwatch {

    private final long theStartMillis = SystemTime.currentTimeMillis();
    private final long theStartNanos = System.nanoTime();

    @Override
    public long startTimeMillis() {
        return theStartMillis;
    }

    @Override
    public long elapsed() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - theStartNanos);
    }
}
