package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Routes MQTT publishes on a server whose topics are not replicated: every publish is applied
 * locally.
 */
@Immutable
public final class MQTTTopicUpdateRouterImpl implements MQTTTopicUpdateRouter {

    private final MQTTTopicUpdateServices theUpdateServices;

    /**
     * Constructor.
     *
     * @param updateServices applies publishes locally
     */
    public MQTTTopicUpdateRouterImpl(MQTTTopicUpdateServices updateServices) {
        theUpdateServices = updateServices;
    }

    @Override
    public CompletionStage<?> mqttPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload) {
        return theUpdateServices.applyMQTTPublish(topicName, payloadFormat, payload);
    }
}
