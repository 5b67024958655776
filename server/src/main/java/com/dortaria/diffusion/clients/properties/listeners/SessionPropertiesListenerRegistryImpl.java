/*
 * Keeps at most one session-properties listener per session, keyed by session id in a map that is
 * locked on itself. register builds a dispatcher with no filter or query and stores it. It then
 * ties two steps to the returned future: hooking the dispatcher into the notifiers and a
 * background initial scan of all sessions. deregister removes the entry under the lock, then
 * unhooks and closes the dispatcher outside it. A close listener added in the constructor calls
 * deregister, so a closing session drops its listener.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.command.receiver.AfterActionCompletableFuture;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * Local registry of listeners for session property events.
 *
 */
@ThreadSafe
public final class SessionPropertiesListenerRegistryImpl
    implements SessionPropertiesListenerRegistry {

    private static final I18nLogger LOG =
            I18nLogger.getLogger(SessionPropertiesListenerRegistryImpl.class);

    private final ClientSessions theClientSessions;
    private final SessionEventNotifiers theDispatchers;
    private final ScheduledExecutorService theExecutorService;
    /**
     * Guarded by synchronizing on the map itself in both register and deregister; a session id
     * present here means that session already has a listener, so a second registration is
     * rejected.
     */
    private final Map<InternalSessionId, SessionEventDispatcher> theDispatcherMap = new HashMap<>(); // NOSONAR

    /**
     * Constructor.
     * @param clientSessions client sessions
     * @param notifier session event notifier
     * @param threadPools to manage thread pool policy
     */
    public SessionPropertiesListenerRegistryImpl(
            ClientSessions clientSessions,
            SessionEventNotifiers notifier,
            CommonThreadPools threadPools) {

        theClientSessions = clientSessions;
        theDispatchers = notifier;
        theExecutorService = threadPools.getBackgroundThreadPool();

        // Runs deregister for each session that closes, which does nothing when that session never
        // registered.
        clientSessions.addCloseListener(c ->
                deregister(c.getSessionId()));
    }

    @Override
    public CompletionStage<Void> register(
            InternalSessionId sessionId,
            ConversationId cid,
            Set<String> requiredProperties,
            SessionEventSender sender) {
        final SessionEventDispatcherImpl listener;
        synchronized (theDispatcherMap) {
            LOG.debug("Registering listener for {} - {} ", sessionId,
                    requiredProperties);
            // A duplicate returns a failed future carrying a HandlerConflictException and leaves
            // the existing dispatcher in place.
            if (theDispatcherMap.containsKey(sessionId)) {

                final String message =
                                "A session properties listener is already"
                                        + " registered.";
                LOG.warn(
                        "CONTROL_SERVICE_REJECTED_BINDING",
                        sessionId,
                        "A session properties listener is already registered."
                );
                return CompletableFuture.failedFuture(new HandlerConflictException(message));
            }
            // The context is not cluster aware, has no session filter or query and a start time of
            // 0, and an empty property set is stored as null; the listener key pairs the session
            // id with the conversation id.
            listener = new SessionEventDispatcherImpl(
                    new SessionEventListenerKey(sessionId, cid),
                    sender,
                    new SessionEventListenerContext(false, null, null,
                            requiredProperties.isEmpty()
                                    ? null
                                    : requiredProperties, 0L));
            theDispatcherMap.put(sessionId, listener);
        }

        AfterActionCompletableFuture<Void> result =
            new AfterActionCompletableFuture<>(
                () -> {
                    // The notifier is added before the initial scan is queued, so events raised
                    // while the background task reads the current clients reach the dispatcher
                    // rather than being missed.
                    theDispatchers.addNotifier(listener);
                    theExecutorService.execute(
                        () -> listener.initialise(theClientSessions.getClients())
                    );
                }
            );

        result.complete(null);
        return result;
    }

    /**
     * De-register the listener for a session's properties if there is one.
     * @param client The client.
     */
    @Override
    public void deregister(InternalSessionId client) {
        SessionEventDispatcher removed;
        // Only the map removal holds the lock; removing the notifier and closing the dispatcher
        // happen after it is released, and a second call for the same session finds nothing and
        // does nothing.
        synchronized (theDispatcherMap) {
            removed = theDispatcherMap.remove(client);
        }
        if (removed != null) {
            LOG.debug("Unregistered listener for {}", client);
            theDispatchers.removeNotifier(removed);
            removed.close();
        }
    }

    @Override
    public String toString() {
        return "SessionPropertiesListenerRegistry";
    }
}
