package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.mqtt.DisconnectReason;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.mqtt.MQTTSharedSubscriptionsUnsupportedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.List;

/**
 * Hears the MQTT packets that arrive on an MQTT message channel.
 */
public interface MQTTListener {

    /**
     * A listener for a channel whose session has gone: packets are dropped and run with no
     * authenticated principal.
     */
    MQTTListener NULL_LISTENER = new MQTTListener() {
        @Override
        public CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
            return CurrentPrincipal.withNoAuthenticatedPrincipal();
        }

        @Override
        public void mqttDisconnect(DisconnectReason reason) {
        }

        @Override
        public void mqttPing() {
        }

        @Override
        public void mqttPublish(
            String topicName,
            int qos,
            short packetIdentifier,
            MQTTPayloadFormat payloadFormat,
            byte[] payload) {
        }

        @Override
        public void mqttSubscribe(short packetIdentifier, List<String> topicFilters) {
        }

        @Override
        public void mqttUnsubscribe(short packetIdentifier, List<String> topicFilters) {
        }
    };

    /**
     * @return the security context of the session, restored when closed
     */
    CurrentPrincipal.RestoreAuthentication withSessionSecurityContext();

    /**
     * Disconnects the session.
     *
     * @param reason why
     */
    void mqttDisconnect(DisconnectReason reason);

    /**
     * A PINGREQ arrived.
     */
    void mqttPing();

    /**
     * A PUBLISH arrived.
     *
     * @param topicName the topic name
     * @param qos the quality of service
     * @param packetIdentifier the packet identifier, 0 for QoS 0
     * @param payloadFormat the format of the payload
     * @param payload the payload
     */
    void mqttPublish(String topicName, int qos, short packetIdentifier, MQTTPayloadFormat payloadFormat, byte[] payload);

    /**
     * A SUBSCRIBE arrived.
     *
     * @param packetIdentifier the packet identifier
     * @param topicFilters the topic filters
     * @throws MQTTSharedSubscriptionsUnsupportedException if a filter names a shared subscription
     */
    void mqttSubscribe(short packetIdentifier, List<String> topicFilters)
        throws MQTTSharedSubscriptionsUnsupportedException;

    /**
     * An UNSUBSCRIBE arrived.
     *
     * @param packetIdentifier the packet identifier
     * @param topicFilters the topic filters
     */
    void mqttUnsubscribe(short packetIdentifier, List<String> topicFilters);
}
