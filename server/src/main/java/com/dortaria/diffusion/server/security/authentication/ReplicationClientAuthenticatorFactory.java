package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;

import net.jcip.annotations.Immutable;

/**
 * The authenticator factory of a clustered server. Handlers are registered
 * with each server of the cluster, so a server asks the handlers registered
 * with it, as a standalone server does.
 */
@Immutable
public final class ReplicationClientAuthenticatorFactory extends ClientAuthenticatorFactoryImpl {

    /**
     * Constructor.
     *
     * @param controlRegistry the registry of control handlers
     * @param loadBalancerPool chooses between handlers registered under one name
     */
    public ReplicationClientAuthenticatorFactory(
        ControlRegistry controlRegistry,
        StickyLoadBalancerPool<SessionId, Object, ServiceWiring> loadBalancerPool) {
        super(controlRegistry, loadBalancerPool);
    }
}
