package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;

import java.util.concurrent.CompletionStage;

/**
 * Applies MQTT publishes to the local topics.
 */
public interface MQTTTopicUpdateServices {

    /**
     * Sets the topic named by an MQTT publish, adding it if needed.
     *
     * @param topicName the topic path
     * @param payloadFormat the format of the payload
     * @param payload the payload
     * @return completes when the topic is updated
     */
    CompletionStage<?> applyMQTTPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload);
}
