/*
 * Forwards an authentication request to a remote handler registered under a handler name and
 * reports its answer through callbacks. authenticateLocal picks a binding on the control point
 * with the load balancing strategy, sends an AuthenticatorRequest and applies the response to a
 * ClientCallback. authenticate adapts that ClientCallback to a plain Authenticator.Callback so
 * this class can sit in the authentication manager's chain, and it turns a fail into a call to
 * handleLocalFailure.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a {@link ClientAuthenticator}.
 */
@Immutable
class ClientAuthenticatorImpl implements ClientAuthenticator {

    private final String theHandlerName;
    private final ControlRegistry.GlobalControlPoint<AuthenticatorRequest, AuthenticatorResponse> theControlPoint;
    private final LoadBalancingStrategy<ServiceWiring> theLoadBalancingStrategy;

    ClientAuthenticatorImpl(
        String handlerName,
        ControlRegistry.GlobalControlPoint<AuthenticatorRequest, AuthenticatorResponse> controlPoint,
        LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy
    ) {
        this.theControlPoint = controlPoint;
        this.theHandlerName = handlerName;
        this.theLoadBalancingStrategy = loadBalancingStrategy;
    }

    @Override
    public final String getHandlerName() {
        return theHandlerName;
    }

    @Override
    public final void authenticateLocal(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        ClientCallback callback) {
        // A null binding means no handler can take the request, so the callback fails at once.
        ControlRegistry.Binding<AuthenticatorRequest, AuthenticatorResponse> endpoint = theControlPoint.chooseBinding(theLoadBalancingStrategy);
        if (endpoint == null) {
            callback.fail();
        }
        else {
            // The callback runs when the sent command's stage completes, which may be after this
            // method returns.
            endpoint.getServiceReference().sendCommand(new AuthenticatorRequest(principal, credentials, sessionProperties, proposedProperties))
            .whenComplete((r, e) -> {
                // Any exceptional completion of the send is reported as fail, whatever its cause.
                if (e != null) {
                    callback.fail();
                }
                else {
                    // The response itself decides which callback method is called.
                    r.apply(callback);
                }
            });
        }
    }
    @Override
    public final void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Authenticator.Callback callback) {
        // The adapter is wrapped by LoggingAuthenticatorCallback.createClientCallback with this
        // authenticator and the principal, the same way
        // AuthenticationManagerImpl.clientAuthenticate wraps its callback.
        authenticateLocal(
            principal,
            credentials,
            sessionProperties,
            proposedProperties,
            LoggingAuthenticatorCallback.createClientCallback(new ClientCallback() {
                @Override
                public void allow(Map<String, String> properties) {
                    callback.allow(properties);
                }
                @Override
                public void allow() {
                    callback.allow();
                }
                @Override
                public void abstain() {
                    callback.abstain();
                }
                @Override
                public void deny() {
                    callback.deny();
                }
                @Override
                public void fail() {
                    // Fail is the only outcome not passed straight through; it goes to
                    // handleLocalFailure so that a subclass can choose the outcome.
                    handleLocalFailure(principal, credentials, sessionProperties, proposedProperties, callback);
                }
            }, this, principal));
    }

    /**
     * Called when local authentication fails. By default, abstains from
     * authentication.
     */
    protected void handleLocalFailure(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties,
            Authenticator.Callback callback) {
        // Abstaining lets the authentication manager move on to the next authenticator in its list
        // rather than deny.
        callback.abstain();
    }

    @Override
    public final String toString() {
        return "Control Authenticator : " + this.theHandlerName;
    }
}
