package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Tells another server that a new MQTT session has started with a client id, so that older
 * sessions with the same client id can be taken over.
 */
@Immutable
public final class MQTTSessionNotification {

    private final InternalSessionId theSessionId;
    private final String theClientId;
    private final String thePrincipal;

    /**
     * Constructor.
     *
     * @param sessionId the new session
     * @param clientId its MQTT client id
     * @param principal its principal
     */
    public MQTTSessionNotification(InternalSessionId sessionId, String clientId, String principal) {
        theSessionId = sessionId;
        theClientId = clientId;
        thePrincipal = principal;
    }

    /**
     * @return the new session
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the MQTT client id
     */
    public String getClientId() {
        return theClientId;
    }

    /**
     * @return the principal of the new session
     */
    public String getPrincipal() {
        return thePrincipal;
    }

    @Override
    public String toString() {
        return "MQTTSessionNotification[" + theSessionId + ", " + theClientId + ", " + thePrincipal + "]";
    }
}
