package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * An authenticator that delegates to an authentication handler registered by
 * a control client.
 */
public interface ClientAuthenticator extends Authenticator {

    /**
     * Receives the decision of a control client's authentication handler.
     */
    interface ClientCallback extends Authenticator.Callback {

        /**
         * The handler could not be asked, or failed to answer.
         */
        void fail();
    }

    /**
     * @return the name under which the handler is registered
     */
    String getHandlerName();

    /**
     * Asks a handler registered with this server.
     *
     * @param principal the principal
     * @param credentials the credentials
     * @param sessionProperties the session properties
     * @param proposedProperties the properties the client proposes
     * @param callback receives the decision
     */
    void authenticateLocal(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        ClientCallback callback);
}
