package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;

import java.util.concurrent.CompletionStage;

/**
 * Routes MQTT publishes to the server that may apply them.
 */
public interface MQTTTopicUpdateRouter {

    /**
     * @param topicName the topic path
     * @param payloadFormat the format of the payload
     * @param payload the payload
     * @return completes when the topic is updated
     */
    CompletionStage<?> mqttPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload);
}
