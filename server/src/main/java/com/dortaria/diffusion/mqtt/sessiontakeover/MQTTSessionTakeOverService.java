/*
 * Answers a take-over request for a new MQTT session by passing the session id, clientId and
 * principal from the notification to the local take-over component. Every session id that
 * component hands to the callback is gathered into a list. The list is wrapped in a result and
 * returned as an already-completed stage, so the reply holds whatever ids were added by the time
 * onNewMQTTSession returns.
 */
package com.dortaria.diffusion.mqtt.sessiontakeover;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Service that reserves the clientId of new MQTT sessions to local system.
 */
public final class MQTTSessionTakeOverService
    implements Service<MQTTSessionNotification, MQTTSessionTakeOverResult, Object> {

    private final MQTTSessionTakeOver localTakeOver;

    /**
     * Create an instance of the service for the current system.
     * 
     * @param localTakeOver core take over component.
     */
    public MQTTSessionTakeOverService(MQTTSessionTakeOver localTakeOver) {
        this.localTakeOver = localTakeOver;
    }

    @Override
    public CompletionStage<MQTTSessionTakeOverResult> onRequest(
        Object fromSystem,
        MQTTSessionNotification sessionNotification) {
        
        // Receives each session id reported through the callback, in the order they are reported;
        // an empty list becomes a result with no ids.
        List<InternalSessionId> results = new ArrayList<>();
        
        localTakeOver
            .onNewMQTTSession(
                sessionNotification.getSessionId(),
                sessionNotification.getClientId(),
                sessionNotification.getPrincipal(),
                results::add);
        
        return CompletableFuture.completedFuture(new MQTTSessionTakeOverResult(results));
    }

}
