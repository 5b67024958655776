package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * This is the main interface to the Authentication Manager. The
 * authentication manager holds references to all the authentication
 * handlers. This interface provides a mechanism for authenticating
 * connections or control client sessions.
 *
 * There is an asynchronous method which allows implementations to make
 * blocking calls, but should also work fine without blocking. The client
 * and control session objects will pass a callback object which will be
 * invoked with the result of the authentication attempt in a timely
 * manner.
 *
 */
public interface AuthenticationManager {

    /**
     * Attempt to authenticate a server client.
     *
     * @param principal the client principal
     * @param credentials the credentials
     * @param sessionProperties the properties associated with this session.
     * @param proposedProperties the proposed properties for session
     * @param callback call back when authentication attempt has completed.
     */
    void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Callback callback);

    /**
     * Attempts to find the named client authentication handler and
     * use it to authenticate the session.
     *
     * @param handlerName the name of the client authentication handler
     * @param principal the client principal
     * @param credentials the control client credentials
     * @param sessionProperties the properties associated with this session.
     * @param proposedProperties the proposed properties for session
     * @param callback to use when authentication attempt has completed.
     */
    void clientAuthenticate(
        String handlerName,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        ClientAuthenticator.ClientCallback callback);

    /**
     * Callback interface.
     */
    interface Callback {

        /**
         * The session is allowed with the given properties.
         *
         * @param properties the properties allocated to the session
         */
        void allow(Map<String, String> properties);

        /**
         * The session is denied by the authentication module.
         */
        void deny();
    }
}
