package com.dortaria.diffusion.java8;

import java.util.concurrent.CompletableFuture;

/**
 * Helpers for {@link CompletableFuture}.
 */
public final class CompletableFutures {

    private CompletableFutures() {
    }

    /**
     * Returns a future that has already completed exceptionally.
     *
     * @param <T> the result type
     * @param ex the exception
     * @return a future completed with {@code ex}
     */
    public static <T> CompletableFuture<T> failedFuture(Throwable ex) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        result.completeExceptionally(ex);
        return result;
    }
}
