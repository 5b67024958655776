package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.Diffusion;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the {@link Diffusion.Implementation} of the process.
 */
@ThreadSafe
public final class SessionGlobals {

    private static volatile Diffusion.Implementation theImplementation;

    private SessionGlobals() {
    }

    /**
     * Replaces the implementation of the process.
     *
     * @param implementation the implementation
     */
    public static void set(Diffusion.Implementation implementation) {
        theImplementation = Objects.requireNonNull(implementation);
    }

    /**
     * @return the implementation of the process
     * @throws IllegalStateException if none has been set
     */
    public static Diffusion.Implementation get() {
        final Diffusion.Implementation result = theImplementation;
        if (result == null) {
            throw new IllegalStateException("The client API has not been initialised");
        }
        return result;
    }
}
