/*
 * Checks that links a primary link manager creates while loading initiators are told when a client
 * session closes. Dynamic proxies stand in for every collaborator: the session manager records
 * each close listener registered on it, the single link records each session passed to
 * sessionClosed, and the link factory hands back that one link for any initiator. The test loads
 * one initiator, fires every recorded listener with one session, and expects that session to reach
 * the link exactly once.
 */
package com.dortaria.diffusion.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

/**
 * Primary initiator links managed by the primary link manager, as the remote server store loads
 * them at a start.
 */
class RemoteServerPrimaryLinkManagerImplTest {

    @Test
    @SuppressWarnings("unchecked")
    void linksLoadedAtAStartAreToldOfClosedSessions() {
        final List<BiConsumer<InternalClient, Object>> closeListeners = new ArrayList<>();
        final List<Object> closed = new ArrayList<>();
        final ClientSessions sessions = proxy(ClientSessions.class, (p, m, a) -> {
            if ("addCloseListener".equals(m.getName())) {
                // The first argument of addCloseListener is the listener; it is kept so the test
                // can fire it as the session manager would on a close.
                closeListeners.add((BiConsumer<InternalClient, Object>) a[0]);
            }
            return null;
        });
        final RemoteServerPrimaryLink link = proxy(RemoteServerPrimaryLink.class, (p, m, a) -> {
            if ("sessionClosed".equals(m.getName())) {
                closed.add(a[0]);
            }
            return null;
        });
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final RemoteServerPrimaryLinkManagerImpl manager =
            new RemoteServerPrimaryLinkManagerImpl((initiator, scheduler) -> link, sessions, executor);
        try {
            // Every method called on this initiator proxy returns the string "secondary".
            manager.load(List.of(proxy(RemoteServers.PrimaryInitiator.class, (p, m, a) -> "secondary")));

            final InternalClient secondary = proxy(InternalClient.class, (p, m, a) -> null);
            // The second argument is null; a single entry in closed means the close reached the
            // link once across all registered listeners.
            closeListeners.forEach(listener -> listener.accept(secondary, null));
            assertEquals(1, closed.size());
            assertSame(secondary, closed.get(0));
        }
        finally {
            // The manager is stopped before the executor it was given is shut down, and both
            // happen in finally so a failed assertion still releases them.
            manager.stop();
            executor.shutdownNow();
        }
    }

    /**
     * A JDK dynamic proxy routes every call, toString, equals and hashCode included, to the
     * handler, so each stub answers only what its handler returns.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
