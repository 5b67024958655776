/*
 * Builds an authenticator for a named control authentication handler. Each call pairs the handler
 * name with the global control point for the authenticator service under that name and with the
 * pool's raw load balancer.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;

import net.jcip.annotations.Immutable;

/**
 * Creates authenticators that ask the handlers registered with this server.
 */
@Immutable
public class ClientAuthenticatorFactoryImpl implements ClientAuthenticatorFactory {

    /**
     * Shared by every authenticator this factory creates, which look up their handlers' control
     * points here.
     */
    private final ControlRegistry controlRegistry;
    /**
     * Only its raw load balancer is used, and that is handed to each new authenticator to choose
     * among the handlers registered under one name.
     */
    private final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> loadBalancerPool;

    /**
     * Constructor.
     *
     * @param controlRegistry the registry of control handlers
     * @param loadBalancerPool chooses between handlers registered under one name
     */
    public ClientAuthenticatorFactoryImpl(
        ControlRegistry controlRegistry,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> loadBalancerPool) {
        this.controlRegistry = controlRegistry;
        this.loadBalancerPool = loadBalancerPool;
    }

    /**
     * This method is final, so subclasses such as the replication factory inherit it and cannot
     * change how authenticators are built.
     */
    @Override
    public final Authenticator createAuthenticator(String handlerName) {
        // A new authenticator is built on every call. ensureGlobalControlPoint is asked for the
        // point keyed by the authenticator service and this handler name, so authenticators for
        // the same name share one control point.
        return new ClientAuthenticatorImpl(
            handlerName,
            controlRegistry.ensureGlobalControlPoint(CommonServices.AUTHENTICATOR, handlerName),
            loadBalancerPool.getRawLoadBalancer());
    }
}
