package com.dortaria.diffusion.gateway;

import static com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse.VALIDATION_FAILED;
import static com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse.VALID_ACTIVE;
import static com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse.VALID_PASSIVE;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Details about a gateway client.
 *
 */
@NotThreadSafe
public final class GatewayClientDetails {

    /**
     * The active session id.
     */
    private SessionId theActiveSessionId;

    /**
     * The configuration mode.
     */
    private ConfigurationMode theConfigurationMode;

    /**
     * The configuration hash.
     */
    private byte[] theHash;

    /**
     * This is registered.
     */
    private boolean thisIsRegistered = false;

    /**
     * The passive client sessions.
     */
    private final Set<SessionId> thePassiveSessions;

    /**
     * Constructor.
     */
    public GatewayClientDetails() {
        theActiveSessionId = null;
        theConfigurationMode = null;
        theHash = null;
        thePassiveSessions = new HashSet<>();
    }

    /**
     * Validate against these client details.
     *
     * @param sessionId the session id
     * @param configurationMode the configuration mode
     * @param hash the configuration hash
     * @return The response
     */
    public GatewayValidationResponse validate(
        SessionId sessionId,
        ConfigurationMode configurationMode,
        byte[] hash) {

        // The first session to validate while there is no active session becomes active and fixes
        // the mode and hash that later sessions must match.
        if (theActiveSessionId == null) {
            theActiveSessionId = sessionId;
            theConfigurationMode = configurationMode;
            theHash = hash;
            return VALID_ACTIVE;
        }

        // The hash is compared by content, and a null hash matches only null. On a mismatch, a
        // session other than the active one is still recorded as passive, so it is tracked until
        // it closes.
        if (theConfigurationMode != configurationMode || !Arrays.equals(theHash, hash)) {
            if (!theActiveSessionId.equals(sessionId)) {
                thePassiveSessions.add(sessionId);
            }
            return VALIDATION_FAILED;
        }

        // Validating the active session again succeeds and leaves the passive set unchanged.
        if (theActiveSessionId.equals(sessionId)) {
            return VALID_ACTIVE;
        }

        // Any other matching session is passive. The set ignores duplicates, so repeated
        // validation is harmless.
        thePassiveSessions.add(sessionId);
        return VALID_PASSIVE;
    }

    /**
     * Register.
     *
     * @param sessionId The session id
     */
    public void register(SessionId sessionId) {
        // This replaces any existing active session, and removes this one from the passive set so
        // getSessions does not list it twice.
        theActiveSessionId = sessionId;
        thisIsRegistered = true;
        thePassiveSessions.remove(sessionId);
    }


    /**
     * Remove the session.
     *
     * @param sessionId the session id
     * @return this has no further sessions
     */
    public boolean removeSession(SessionId sessionId) {
        // sessionId must not be null. Closing the active session keeps the mode and hash, but the
        // next validate overwrites them because active is then null.
        if (sessionId.equals(theActiveSessionId)) {
            theActiveSessionId = null;
            thisIsRegistered = false;
            return thePassiveSessions.isEmpty();
        } else {
            thePassiveSessions.remove(sessionId);
            // Removing a passive or unknown session reports empty only if there is also no active
            // session.
            return thePassiveSessions.isEmpty() && theActiveSessionId == null;
        }
    }

    /**
     * @return is registered.
     */
    public boolean isRegistered() {
        return thisIsRegistered;
    }

    /**
     * @return the session ids
     */
    public List<SessionId> getSessions() {
        final List<SessionId> sessions = new ArrayList<>();
        if (theActiveSessionId != null) {
            sessions.add(theActiveSessionId);
        }
        sessions.addAll(thePassiveSessions);
        return sessions;
    }

    /**
     * @return the active session id.
     */
    /*package*/ SessionId getActiveSessionId() {
        return theActiveSessionId;
    }

    /**
     * @return the configuration mode.
     */
    /*package*/ ConfigurationMode getConfigurationMode() {
        return theConfigurationMode;
    }

    /**
     * @return the collection of passive client session ids.
     */
    /*package*/ Set<SessionId> getPassiveSessionIds() {
        // Returns a copy, so callers cannot change the passive set.
        return new HashSet<>(thePassiveSessions);
    }
}
