package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Routes MQTT publishes in a cluster with topic replication: each publish is sent to the owner of
 * the topic's partition, which applies it.
 */
@Immutable
public final class ReplicationMQTTTopicUpdateRouterImpl implements MQTTTopicUpdateRouter {

    private final DispatchToPathOwner theDispatcher;

    /**
     * Constructor.
     *
     * @param dispatcher sends requests to the owners of paths
     */
    public ReplicationMQTTTopicUpdateRouterImpl(DispatchToPathOwner dispatcher) {
        theDispatcher = dispatcher;
    }

    @Override
    public CompletionStage<?> mqttPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload) {
        return theDispatcher.sendToPathOwner(
            ServerServices.FORWARD_MQTT_PUBLISH,
            new MQTTPublishRequest(topicName, payloadFormat.toByte(), payload),
            topicName);
    }
}
