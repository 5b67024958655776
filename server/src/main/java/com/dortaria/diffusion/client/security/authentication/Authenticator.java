package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * An authentication handler: decides whether a session with a principal and credentials may
 * connect.
 */
public interface Authenticator {

    /**
     * Decides on a session, by calling one method of the callback once.
     *
     * @param principal the principal
     * @param credentials the credentials
     * @param sessionProperties the session properties the server has set
     * @param proposedProperties the session properties the client proposes
     * @param callback receives the decision
     */
    void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Callback callback);

    /**
     * Receives the decision of an {@link Authenticator}.
     */
    interface Callback {

        /**
         * Allows the session, with properties to set.
         *
         * @param properties session properties to set
         */
        void allow(Map<String, String> properties);

        /**
         * Allows the session.
         */
        void allow();

        /**
         * Leaves the decision to the next authentication handler.
         */
        void abstain();

        /**
         * Denies the session.
         */
        void deny();
    }
}
