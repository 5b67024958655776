/*
 * Wraps another ServiceLocator so that every service reference it hands out stamps a fixed
 * conversation ID onto each outbound command. Each request is also bounded by a timeout from the
 * TimeoutSupervisor. obtainService takes the reference from the inner locator and wraps it in
 * ContextualServiceReference, an inner class that reads the outer conversation ID and supervisor.
 * Both send forms cancel the pending request once OUTBOUND_REQUEST_TIMEOUT milliseconds pass, and
 * cancel that timer if the request finishes first.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.command.sender.AbstractServiceReference;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

/**
 * A {@link ServiceLocator} that injects the conversation ID into the command
 * as it passes through. Params are passed unchanged.
 */
public final class ControlServiceLocator implements ServiceLocator {
    /**
     * Constructor.
     *
     * @param timeoutSupervisor used to time out requests.
     * @param internalLocator the internal locator that all service requests are
     *   passed to.
     * @param conversationID the conversation ID that must be injected into
     *   commands before forwarding.
     */
    public ControlServiceLocator(
        TimeoutSupervisor timeoutSupervisor,
        ServiceLocator internalLocator,
        ConversationId conversationID) {
        this.supervisor = timeoutSupervisor;
        this.serviceLocator = internalLocator;
        this.conversationID = conversationID;
    }

    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
        // A new wrapper is made on every call; nothing is cached here.
        return new ContextualServiceReference<>(serviceLocator.obtainService(definition));
    }

    @Override
    public String toString() {
        return "ServiceLocator<" + conversationID + ", " + serviceLocator + '>';
    }

    /**
     * Service reference that injects a specified conversation ID into
     * {@link ContextInjectable} outbound commands.
     *
     * @param <C> the command type.
     * @param <R> the response type.
     */
    private class ContextualServiceReference<C, R> extends AbstractServiceReference<C, R> {
        /**
         * Holds the inner reference that does the actual sending.
         */
        ContextualServiceReference(ServiceReference<C, R> internalRef) {
            this.internalRef = internalRef;
        }

        /**
         * Every command passed in must implement ContextInjectable, otherwise the unchecked cast
         * throws ClassCastException before anything is sent. The ID is written onto the command
         * object itself.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Cancellable sendCommand(C params, ReferenceCallback<R> callback) {
            ((ContextInjectable<ConversationId>) params).setContext(conversationID);
            // The timer holder starts as Cancellable.NONE because the inner reference may answer
            // before the timeout is scheduled, and cancelling NONE does nothing.
            final AtomicReference<Cancellable> scheduled = new AtomicReference<>(Cancellable.NONE);
            final AtomicBoolean completed = new AtomicBoolean();
            final Cancellable sent = internalRef.sendCommand(
                params,
                new ReferenceCallback<R>() {
                    @Override
                    public void onResponse(R response) {
                        completed.set(true);
                        scheduled.get().cancel();
                        callback.onResponse(response);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        completed.set(true);
                        scheduled.get().cancel();
                        callback.onFailure(ex);
                    }
                });
            // When the timer expires, its only action is to cancel the inner request.
            scheduled.set(supervisor.scheduleTimeout(
                now -> sent.cancel(),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS));
            // Closes the race where the reply arrived during the send. In that case the callback
            // cancelled NONE, completed is now true, and the timer just scheduled is cancelled
            // here instead of lingering.
            if (completed.get()) {
                scheduled.get().cancel();
            }
            return sent;
        }

        @SuppressWarnings("unchecked")
        @Override
        public CompletableFuture<R> sendCommand(C params, UnaryOperator<Throwable> translator) {
            ((ContextInjectable<ConversationId>) params).setContext(conversationID);
            final CompletableFuture<R> result = internalRef.sendCommand(params, translator);
            final Cancellable scheduledTimeout = supervisor.scheduleTimeout(
                now -> result.cancel(true),
                TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                TimeUnit.MILLISECONDS);
            // whenComplete runs on normal, exceptional or cancelled completion, and immediately if
            // result is already done, so the timer is released in every case.
            result.whenComplete((r, t) -> scheduledTimeout.cancel());
            return result;
        }

        @Override
        public String toString() {
            // Shows the injected conversation ID alongside the wrapped reference.
            return "ContextualServiceReference " + conversationID + " (" + internalRef + ')';
        }

        private final ServiceReference<C, R> internalRef;
    }
    private final ServiceLocator serviceLocator;
    private final ConversationId conversationID;
    private final TimeoutSupervisor supervisor;
}
