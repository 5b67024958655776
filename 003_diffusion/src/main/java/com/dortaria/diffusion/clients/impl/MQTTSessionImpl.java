/*
 * Serves one MQTT client as a session. create builds it in the CONNECTING state, loads its
 * properties and, when a non-empty $MQTTClientId property is present, registers it for take-over
 * by client ID. Each inbound MQTT packet handler first resets the ping timer. Subscribe and
 * unsubscribe translate every topic filter into a selector expression and parse it, then answer
 * with one reason code per filter, in request order. Publish checks the topic name, hands the
 * payload to the topic update router and acknowledges when that finishes. Closing maps the close
 * reason onto an MQTT DISCONNECT reason, which is passed to unregisterAndSendAbort.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MQTTListener;
import com.dortaria.diffusion.mqtt.DisconnectReason;
import com.dortaria.diffusion.mqtt.MQTTFilters;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.mqtt.MQTTPubAckReason;
import com.dortaria.diffusion.mqtt.MQTTSharedSubscriptionsUnsupportedException;
import com.dortaria.diffusion.mqtt.MQTTSubscribeReason;
import com.dortaria.diffusion.mqtt.MQTTTopicFilterInvalidException;
import com.dortaria.diffusion.mqtt.MQTTUnsubscribeReason;
import com.dortaria.diffusion.mqtt.message.DisconnectMQTTMessage;
import com.dortaria.diffusion.mqtt.message.PingrespMQTTMessage;
import com.dortaria.diffusion.mqtt.message.PubackMQTTMessage;
import com.dortaria.diffusion.mqtt.message.SubackMQTTMessage;
import com.dortaria.diffusion.mqtt.message.UnsubackMQTTMessage;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * An MQTT session implementation.
 */
final class MQTTSessionImpl extends ClientImpl implements MQTTListener {

    private static final Logger LOG = I18nLogger.getLogger(MQTTSessionImpl.class);

    static MQTTSessionImpl create(
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        ConnectionInfo connectionInfo,
        Map<String, String> sessionProperties) {
        // The constructor is private, so this is the only way to build a session; take-over
        // registration below uses the session ID and principal of the already initialised result.
        MQTTSessionImpl result = new MQTTSessionImpl(
            sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            ClientImpl.State.CONNECTING);

        result.initialiseProperties(sessionProperties);

        // Register the MQTT client ID for session take-over, warning if the
        // take-over is not permitted.
        String clientId = sessionProperties.get("$MQTTClientId");
        // A null or empty client ID skips take-over registration entirely.
        if (clientId != null && !clientId.isEmpty()) {
            InternalSessionId sessionId = result.getSessionId();
            // When take-over is refused the callback only logs a warning with the conflict; the
            // new session is still returned and carries on.
            clientContext.getMQTTSessionTakeOver().onNewMQTTSession(
                sessionId,
                clientId,
                result.getPrincipal(),
                conflict -> LOG.warn("MQTT_SESSION_TAKE_OVER_NOT_PERMITTED", conflict, clientId, sessionId));
        }

        return result;
    }

    /**
     * Constructor.
     */
    private MQTTSessionImpl(
        Map<String, String> sessionProperties,
        ConnectionInfo connectionInfo,
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        State initialState) {

        super(
            sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            initialState);
    }

    /**
     * The server sends no ping of its own; liveness comes from the resetPing call made for each
     * inbound MQTT packet.
     */
    @Override
    protected void sendPing() {
        // Nothing required for MQTT
    }

    /**
     * For example, MESSAGE_QUEUE_LIMIT_REACHED sends DISCONNECT with QUOTA_EXCEEDED, and both
     * FAILED_OVER and SESSION_TAKEN_OVER report SESSION_TAKEN_OVER. Any reason not listed reaches
     * the default branch, which closes and unregisters without sending a DISCONNECT.
     */
    @Override
    protected void cleanUpMultiplexerAfterClose(ClientCloseReason reason) {
        // Translate all of our close reasons to MQTT ones.
        switch (reason) {
            case CLOSED_BY_CLIENT:
                mqttDisconnect(DisconnectReason.NORMAL_DISCONNECTION);
                break;

            case ABORTED:
            case CLOSED_BY_CONTROLLER:
                mqttDisconnect(DisconnectReason.ADMINISTRATIVE_ACTION);
                break;

            case INTERNAL_ERROR:
            case LOST_MESSAGES:
                mqttDisconnect(DisconnectReason.IMPLEMENTATION_SPECIFIC_ERROR);
                break;

            case FAILED_OVER:
            case SESSION_TAKEN_OVER:
                mqttDisconnect(DisconnectReason.SESSION_TAKEN_OVER);
                break;

            case MESSAGE_QUEUE_LIMIT_REACHED:
                mqttDisconnect(DisconnectReason.QUOTA_EXCEEDED);
                break;

            case MESSAGE_TOO_LARGE:
                mqttDisconnect(DisconnectReason.PACKET_TOO_LARGE);
                break;

            case INVALID_INBOUND_MESSAGE:
                mqttDisconnect(DisconnectReason.MALFORMED_PACKET);
                break;

            case CLIENT_UNRESPONSIVE:
                mqttDisconnect(DisconnectReason.KEEP_ALIVE_TIMEOUT);
                break;

            default:
                // Remove, but do not send.
                getMultiplexerClient().closeMessageChannelAndUnregister(() -> {
                    // Nothing to send at this point
                });
                break;
        }
    }

    @Override
    public CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
        return super.withSessionSecurityContext();
    }

    @Override
    public void mqttDisconnect(DisconnectReason reason) {
        // Every mapped close reason comes through here, and the DISCONNECT message becomes the
        // abort message given to unregisterAndSendAbort.
        unregisterAndSendAbort(new DisconnectMQTTMessage(reason));
    }

    @Override
    public void mqttPing() {
        // Answers PINGREQ with the shared PINGRESP instance after restarting the ping timer.
        resetPing();
        send(PingrespMQTTMessage.INSTANCE);
    }

    @Override
    public void mqttSubscribe(short packetIdentifier, List<String> topicFilters)
        throws MQTTSharedSubscriptionsUnsupportedException {
        resetPing();
        // Results keep the order of topicFilters, so the SUBACK codes line up with the request. A
        // shared-subscription filter throws MQTTSharedSubscriptionsUnsupportedException, which
        // rethrowFunction carries out of the stream; this abandons the whole request, and no
        // SUBACK is sent even for filters already subscribed.
        List<MQTTSubscribeReason> results = topicFilters.stream().
            map(LambdaCheckedExceptionWorkarounds.rethrowFunction(topicFilter -> mqttSubscribe(topicFilter))).
            collect(Collectors.toList());
        send(new SubackMQTTMessage(packetIdentifier, results));
    }

    /**
     * Maps outcomes to codes: a filter that fails translation gives TOPIC_FILTER_INVALID, an
     * AccessDeniedException gives NOT_AUTHORIZED, and otherwise the result is GRANTED_QOS0, since
     * no requested QoS reaches this method.
     */
    private MQTTSubscribeReason mqttSubscribe(String topicFilter)
        throws MQTTSharedSubscriptionsUnsupportedException {
        InternalTopicSelector selector;
        try {
            selector = filterToTopicSelector(topicFilter);
        } catch (MQTTTopicFilterInvalidException e) {
            if (LOG.isInfoEnabled()) {
                LOG.info("MQTT_INVALID_FILTER", topicFilter, e.getMessage(), this);
            }
            return MQTTSubscribeReason.TOPIC_FILTER_INVALID;
        }

        try {
            subscribe(selector);
        } catch (AccessDeniedException e) {
            return MQTTSubscribeReason.NOT_AUTHORIZED;
        }
        return MQTTSubscribeReason.GRANTED_QOS0;
    }

    @Override
    public void mqttUnsubscribe(short packetIdentifier, List<String> topicFilters) {
        resetPing();
        // Unlike subscribe, no filter aborts the request here, so every filter gets a code and the
        // UNSUBACK is always sent.
        List<MQTTUnsubscribeReason> results = topicFilters.stream().
            map(this::mqttUnsubscribe).
            collect(Collectors.toList());
        send(new UnsubackMQTTMessage(packetIdentifier, results));
    }

    private MQTTUnsubscribeReason mqttUnsubscribe(String topicFilter) {
        InternalTopicSelector selector;
        try {
            selector = filterToTopicSelector(topicFilter);
        } catch (MQTTTopicFilterInvalidException e) {
            if (LOG.isInfoEnabled()) {
                LOG.info("MQTT_INVALID_FILTER", topicFilter, e.getMessage(), this);
            }
            return MQTTUnsubscribeReason.TOPIC_FILTER_INVALID;
        } catch (MQTTSharedSubscriptionsUnsupportedException e) {
            // A shared subscription filter cannot have been subscribed
            return MQTTUnsubscribeReason.NO_SUBSCRIPTION_EXISTED;
        }

        try {
            // SUCCESS is reported whenever unsubscribe does not throw AccessDeniedException.
            unsubscribe(selector, Topics.UnsubscribeReason.REQUESTED);
        } catch (AccessDeniedException e) {
            return MQTTUnsubscribeReason.NOT_AUTHORIZED;
        }
        return MQTTUnsubscribeReason.SUCCESS;
    }

    /**
     * Nothing in this method throws the shared-subscription exception, so it can only come from
     * filterToSelector. A parser IllegalArgumentException is converted to
     * MQTTTopicFilterInvalidException so that callers handle a single invalid-filter type.
     */
    private InternalTopicSelector filterToTopicSelector(String topicFilter)
        throws MQTTTopicFilterInvalidException, MQTTSharedSubscriptionsUnsupportedException {

        String expression = MQTTFilters.filterToSelector(topicFilter);
        try {
            return getClientContext().getTopicSelectorParser().parse(expression);
        } catch (IllegalArgumentException e) {
            // The translated expression was rejected by the selector parser
            throw new MQTTTopicFilterInvalidException(
                "filterToSelector(" + topicFilter + ") produced invalid selector expression: " + expression);
        }
    }

    @Override
    public void mqttPublish(
        String topicName,
        int qos,
        short packetIdentifier,
        final MQTTPayloadFormat payloadFormat,
        byte[] payload) {

        resetPing();

        // An invalid topic name is rejected before routing, with TOPIC_NAME_INVALID acknowledged
        // only for QoS 1.
        if (!MQTTFilters.isValidTopicName(topicName)) {
            sendPuback(qos, packetIdentifier, MQTTPubAckReason.TOPIC_NAME_INVALID);
            return;
        }

        MQTTTopicUpdateRouter topicUpdateServices = getClientContext().getMQTTTopicUpdateRouter();
        // The acknowledgement is sent from whenComplete, whenever the router's future finishes, so
        // it may follow responses to later packets. A completion with AccessDeniedException gives
        // NOT_AUTHORIZED, and any other failure gives IMPLEMENTATION_SPECIFIC_ERROR.
        topicUpdateServices.
            mqttPublish(topicName, payloadFormat, payload).
            whenComplete((result, e) -> {
                MQTTPubAckReason reason;
                if (e == null) {
                    reason = MQTTPubAckReason.SUCCESS;
                } else if (e instanceof AccessDeniedException) {
                    LOG.debug("{}: MQTT publish to {} not authorised", this, topicName);
                    reason = MQTTPubAckReason.NOT_AUTHORIZED;
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{}: MQTT publish to {} rejected: {}", this, topicName, e.getMessage());
                    }
                    reason = MQTTPubAckReason.IMPLEMENTATION_SPECIFIC_ERROR;
                }
                sendPuback(qos, packetIdentifier, reason);
            });
    }

    private void sendPuback(int qos, short packetIdentifier, MQTTPubAckReason reason) {
        // Only QoS 1 publishes get a PUBACK; QoS 0, and any other value such as 2, get no reply.
        if (qos == 1) {
            send(new PubackMQTTMessage(packetIdentifier, reason));
        }
    }

}
