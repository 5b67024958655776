package com.dortaria.diffusion.mqtt.sessiontakeover;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.function.Consumer;

/**
 * Takes over the sessions of an MQTT client id when a new session starts with it: older sessions
 * with the same client id and principal are closed.
 */
public interface MQTTSessionTakeOver {

    /**
     * Takes over the older sessions of a client id.
     *
     * @param sessionId the new session
     * @param clientId its MQTT client id
     * @param principal its principal
     * @param onTakeOverNotPermitted called with each older session of another principal, which
     *        is not closed
     */
    void onNewMQTTSession(
        InternalSessionId sessionId,
        String clientId,
        String principal,
        Consumer<InternalSessionId> onTakeOverNotPermitted);
}
