package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.command.sender.AbstractServiceReference;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * A {@link ServiceLocator} that injects the specified context into a
 * {@link ContextInjectable} service request.
 *
 */
public final class ControlServiceLocator implements ServiceLocator {

    /**
     * The service locator to delegate to.
     */
    private final ServiceLocator serviceLocator;

    /**
     * The conversation ID to use to tag dispatched service requests with.
     */
    private final ConversationId conversationID;

    /**
     * The supervisor used to schedule timeouts for dispatched requests.
     */
    private final TimeoutSupervisor supervisor;

    /**
     * Constructor.
     *
     * @param supervisor     the deadline supervisor to use to detect timeouts
     * @param serviceLocator the service locator to use to locate the service
     * @param conversationID the context used for calls
     */
    public ControlServiceLocator(
        TimeoutSupervisor supervisor,
        ServiceLocator serviceLocator,
        ConversationId conversationID) {

        this.supervisor = supervisor;
        this.serviceLocator = serviceLocator;
        this.conversationID = conversationID;
    }

    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
        // Every reference obtained through this locator is wrapped, so every request sent through
        // it gets the conversation ID and a timeout.
        return new ContextualServiceReference<>(serviceLocator.obtainService(definition));
    }

    /**
     * A wrapped {@link ServiceReference}.
     *
     * @param <C> the service request
     * @param <R> the response
     *
     */
    private class ContextualServiceReference<C, R> extends AbstractServiceReference<C, R> {

        /**
         * The internal {@link ServiceReference} to delegate to when an service
         * is received.
         */
        private final ServiceReference<C, R> internalRef;

        ContextualServiceReference(ServiceReference<C, R> internalRef) {
            this.internalRef = internalRef;
        }

        /**
         * The request must implement ContextInjectable, or the cast throws ClassCastException
         * before anything is sent. The context is set before sending so the conversation ID
         * travels with the request.
         */
        @Override
        public CompletableFuture<R> sendCommand(C request, UnaryOperator<Throwable> exceptionTranslation) {
            ((ContextInjectable) request).setContext(conversationID);

            final CompletableFuture<R> result = internalRef.sendCommand(request, exceptionTranslation);

            // The timer starts after dispatch. If no reply arrives within OUTBOUND_REQUEST_TIMEOUT
            // milliseconds, the future is cancelled, which completes it exceptionally for every
            // caller waiting on it.
            final Cancellable scheduledTimeout =
                supervisor.scheduleTimeout(
                    now -> result.cancel(true),
                    TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT,
                    TimeUnit.MILLISECONDS);

            // Completion by any route, including the timeout's own cancellation, cancels the
            // timer, so it never fires against a finished request.
            result.whenComplete((r, t) -> scheduledTimeout.cancel());

            return result;
        }

        @Override
        public String toString() {
            return "ContextualServiceReference " + conversationID + " (" + internalRef + ")";
        }
    }

    @Override
    public String toString() {
        return "ServiceLocator<" + conversationID + ", " + serviceLocator + ">";
    }
}
