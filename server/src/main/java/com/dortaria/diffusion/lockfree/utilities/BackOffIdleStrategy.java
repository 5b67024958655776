package com.dortaria.diffusion.lockfree.utilities;

import net.jcip.annotations.Immutable;

/**
 * Idles a thread that polls for work. A thread whose stack holds this class is taken to be idling
 * by the multiplexer progress monitor.
 */
@Immutable
public final class BackOffIdleStrategy {

    private BackOffIdleStrategy() {
    }
}
