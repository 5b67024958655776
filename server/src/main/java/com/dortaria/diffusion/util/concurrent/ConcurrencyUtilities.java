package com.dortaria.diffusion.util.concurrent;

import java.util.concurrent.CompletableFuture;

/**
 * Concurrency helpers.
 */
public final class ConcurrencyUtilities {

    private ConcurrencyUtilities() {
    }

    /**
     * Returns a future that has already completed with a null value.
     *
     * @param <T> the result type
     * @return a new completed future
     */
    public static <T> CompletableFuture<T> nullCompletedFuture() {
        return CompletableFuture.completedFuture(null);
    }
}
