package com.dortaria.diffusion.command.receiver;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

/**
 * A service's result that carries an action to run once the response has been sent, so that
 * what the action triggers reaches the requester after the response.
 *
 * @param <T> the response type
 */
@ThreadSafe
public final class AfterActionCompletableFuture<T> extends CompletableFuture<T> {

    private final AtomicReference<Runnable> afterAction;

    /**
     * Constructor.
     *
     * @param afterAction the action to run after the response has been sent
     */
    public AfterActionCompletableFuture(Runnable afterAction) {
        this.afterAction = new AtomicReference<>(afterAction);
    }

    /**
     * Runs the action, once; later calls do nothing.
     */
    public void runAfterAction() {
        final Runnable action = afterAction.getAndSet(null);
        if (action != null) {
            action.run();
        }
    }
}
