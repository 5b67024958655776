package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Stores and validates gateway client details.
 */
@NotThreadSafe
public final class GatewayClientDetails {
    private static final Logger LOG = I18nLogger.getLogger(GatewayClientDetails.class);

    /**
     * Stores the details of the validated clients that have not yet registered.
     * */
    private final Map<SessionId, ValidatedClientDetails> theValidatedClients = new HashMap<>();

    /**
     * The active session ID.
     * */
    private SessionId theActiveSessionId;

    /**
     * The configuration mode for the active gateway client.
     * */
    private Gateway.ConfigurationMode theConfigurationMode;

    /**
     * The hash definition for the active gateway client.
     * */
    private byte[] theHash;

    /**
     * Creates an instance of {@link GatewayClientDetails}.
     * */
    public GatewayClientDetails() {
        theActiveSessionId = null;
        theConfigurationMode = null;
        theHash = null;
    }

    /**
     * Validates a gateway client.
     *
     * @param sessionId the {@link SessionId} of the client to validate.
     * @param configurationMode the configuration mode.
     * @param hash the client details hash.
     * @return the result of validation.
     * */
    public Gateway.GatewayValidationResponse validate(
        final SessionId sessionId,
        final Gateway.ConfigurationMode configurationMode,
        final byte[] hash) {

        if (theActiveSessionId == null) {
            theValidatedClients.put(sessionId, new ValidatedClientDetails(configurationMode, hash));
            return Gateway.GatewayValidationResponse.VALID_PASSIVE;
        }

        if (theConfigurationMode == configurationMode && GatewayClientHashComparator.isEqual(theHash, hash)) {
            if (theActiveSessionId.equals(sessionId)) {
                return Gateway.GatewayValidationResponse.VALID_ACTIVE;
            }
            theValidatedClients.put(sessionId, new ValidatedClientDetails(configurationMode, hash));
            return Gateway.GatewayValidationResponse.VALID_PASSIVE;
        }

        if (!theActiveSessionId.equals(sessionId)) {
            theValidatedClients.put(sessionId, new ValidatedClientDetails(configurationMode, hash));
        }

        return Gateway.GatewayValidationResponse.VALIDATION_FAILED;
    }

    /**
     * Registers a {@link SessionId} as the active client.
     *
     * @param sessionId the {@link SessionId} of the client to register.
     * */
    public void register(final SessionId sessionId) {
        if (theActiveSessionId != null) {
            throw new GatewayClientDetailsException(
                Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION.getMessage());
        }

        theActiveSessionId = sessionId;

        final ValidatedClientDetails validatedClientDetails = theValidatedClients.get(sessionId);

        if (validatedClientDetails == null) {
            LOG.warn("GATEWAY_CLIENT_VALIDATION_FAILURE");
        } else {
            theConfigurationMode = validatedClientDetails.theConfigurationMode;
            theHash = validatedClientDetails.theHash;
        }

        theValidatedClients.remove(sessionId);
    }

    /**
     * Removes a {@link SessionId} from the lists of active & validated clients.
     *
     * @param sessionId the {@link SessionId} to remove.
     * @return true if this is the last active or validated client.
     * */
    public boolean removeSession(final SessionId sessionId) {
        if (sessionId.equals(theActiveSessionId)) {
            theActiveSessionId = null;

            return theValidatedClients.isEmpty();
        } else {
            theValidatedClients.remove(sessionId);

            return theValidatedClients.isEmpty() && theActiveSessionId == null;
        }
    }

    /**
     * Returns true if a client has been registered.
     * */
    public boolean isRegistered() {
        return theActiveSessionId != null;
    }

    /**
     * Returns the set of known {@link SessionId}s.
     * */
    public Set<SessionId> getSessions() {
        final Set<SessionId> sessions = new HashSet<>();

        if (theActiveSessionId != null) {
            sessions.add(theActiveSessionId);
        }

        sessions.addAll(theValidatedClients.keySet());

        return sessions;
    }

    /**
     * Returns the SessionId of the active gateway client.
     * */
    /* package */
    SessionId getActiveSessionId() {
        return theActiveSessionId;
    }

    /**
     * Returns the ConfigurationMode of the active gateway client.
     * */
    /* package */
    Gateway.ConfigurationMode getConfigurationMode() {
        return theConfigurationMode;
    }

    /**
     * Returns the hash of the active gateway client.
     * */
    /* package */
    byte[] getHash() {
        return theHash;
    }

    /**
     * Returns the SessionIds of the validated (passive) gateway clients.
     * */
    /* package */
    Set<SessionId> getPassiveSessionIds() {
        return new HashSet<>(theValidatedClients.keySet());
    }

    @Override
    public String toString() {
        return "GatewayClientDetails{"
            + "theActiveSessionId=" + theActiveSessionId
            + ", theConfigurationMode=" + theConfigurationMode
            + ", theValidatedClients=" + theValidatedClients
            + '}';
    }

    /**
     * Represents a validated (passive) client. A validated client is a client connection that has been
     * validated but prior to a registration being received from the connection.
     * */
    private static final class ValidatedClientDetails {
        /**
         * The configuration mode.
         * */
        private final Gateway.ConfigurationMode theConfigurationMode;

        /**
         * The hash definition.
         * */
        private final byte[] theHash;

        private ValidatedClientDetails(Gateway.ConfigurationMode configurationMode, byte[] hash) {
            theConfigurationMode = configurationMode;
            theHash = hash;
        }

        @Override
        public String toString() {
            return "ValidatedClientDetail{theConfigurationMode=" + theConfigurationMode + '}';
        }
    }

    /**
     * Indicates an error happened when registering a gateway client.
     */
    /* package */
    static final class GatewayClientDetailsException extends DiffusionRuntimeException {
        private static final long serialVersionUID = 2598164762640479988L;

        /**
         * Constructor.
         * @param message the error message.
         */
        /* package */
        GatewayClientDetailsException(String message) {
            super(message);
        }
    }
}
