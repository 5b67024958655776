package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Remembers the control points each session has registered handlers with, and
 * removes the handlers when the session closes.
 */
@ThreadSafe
public final class SessionsToControlPoints {

    private final Map<ServiceWiring, Set<Pair<ControlRegistry.ControlPoint, ControlGroup>>> registrations =
        new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param clientSessions told of closed sessions
     */
    public SessionsToControlPoints(ClientSessions clientSessions) {
        clientSessions.addCloseListener((InternalClient session) -> removeAll(session.getServiceWiring()));
    }

    /**
     * @param wiring the session's wiring
     * @param point the control point
     * @param group the group the handler joined
     */
    public void add(ServiceWiring wiring, ControlRegistry.ControlPoint point, ControlGroup group) {
        registrations.compute(wiring, (w, set) -> {
            final Set<Pair<ControlRegistry.ControlPoint, ControlGroup>> result = set == null ? new HashSet<>() : set;
            result.add(Pair.of(point, group));
            return result;
        });
    }

    /**
     * @param wiring the session's wiring
     * @param point the control point
     * @param group the group the handler left
     */
    public void remove(ServiceWiring wiring, ControlRegistry.ControlPoint point, ControlGroup group) {
        registrations.computeIfPresent(wiring, (w, set) -> {
            set.remove(Pair.of(point, group));
            return set.isEmpty() ? null : set;
        });
    }

    private void removeAll(ServiceWiring wiring) {
        final Set<Pair<ControlRegistry.ControlPoint, ControlGroup>> removed = registrations.remove(wiring);
        if (removed != null) {
            removed.forEach(pair -> pair.getFirst().removeFromPool(pair.getSecond(), wiring));
        }
    }
}
