/*
 * Adapts a server client session to MQTT. Incoming MQTT packets (ping, subscribe, unsubscribe,
 * publish, disconnect) arrive through the listener methods, and each is answered with the matching
 * MQTT acknowledgement sent on the session. The static factory builds the session in the
 * CONNECTING state, initialises its properties and, when an MQTT client id is present, registers
 * it with the session take-over service. Subscribe and unsubscribe turn each MQTT topic filter
 * into a topic selector and apply it in the empty scope, producing one reason code per filter.
 * Closing the session maps the close reason to an MQTT disconnect reason.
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
 * Implementation of internal MQTT sessions.
 *
 */
final class MQTTSessionImpl extends ClientImpl implements MQTTListener {

    private static final Logger LOG = I18nLogger.getLogger(MQTTSessionImpl.class);

    /* package */ static MQTTSessionImpl create(
        final ConnectorContext connectorContext,
        final ClientContext clientContext,
        final ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        final ConnectionInfo connectionInfo,
        final InternalSessionId sessionId,
        final Map<String, String> sessionProperties) {

        // The session starts in CONNECTING, and the factory returns it whether or not take-over
        // registration reports a conflict.
        final MQTTSessionImpl result = new MQTTSessionImpl(
            sessionProperties,
            connectionInfo,
            connectorContext,
            clientContext,
            multiplexerClientFactory,
            State.CONNECTING);

        result.initialiseProperties(sessionProperties);

        // The client id comes straight from the supplied property map. A missing or empty id skips
        // take-over registration entirely.
        final String clientId = sessionProperties.get("$MQTTClientId");
        if (clientId != null && !clientId.isEmpty()) {
            // If the take-over service reports a conflict, the callback only logs a warning with
            // the conflict, client id and session id, and creation still succeeds.
            clientContext
                .getMQTTSessionTakeOver()
                .onNewMQTTSession(
                    sessionId,
                    clientId,
                    result.getPrincipal(),
                    conflict -> LOG.warn(
                        "MQTT_SESSION_TAKE_OVER_NOT_PERMITTED",
                        conflict,
                        clientId,
                        sessionId));
        }

        return result;
    }

    private MQTTSessionImpl(
        final Map<String, String> sessionProperties,
        final ConnectionInfo connectionInfo,
        final ConnectorContext connectorContext,
        final ClientContext clientContext,
        final ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        final State initialState) {

        super(sessionProperties, connectionInfo, connectorContext, clientContext, multiplexerClientFactory, initialState);
    }

    @Override
    protected void sendPing() {
        // No pings are sent to MQTT sessions
    }

    @Override
    protected void cleanUpMultiplexerAfterClose(ClientCloseReason reason) {
        // Each listed close reason becomes an MQTT DISCONNECT with a matching reason code. For
        // example, CLIENT_UNRESPONSIVE is sent as KEEP_ALIVE_TIMEOUT, and both FAILED_OVER and
        // SESSION_TAKEN_OVER are sent as SESSION_TAKEN_OVER.
        switch (reason) {
            case CLOSED_BY_CLIENT:
                mqttDisconnect(DisconnectReason.NORMAL_DISCONNECTION);
                break;
            case ABORTED:
            case CLOSED_BY_CONTROLLER:
            case EXPIRED:
            case REVOKED:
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
                // Any other close reason closes the message channel and unregisters without
                // sending a DISCONNECT, using a no-op completion callback.
                getMultiplexerClient().closeMessageChannelAndUnregister(() -> {});
                break;
        }
    }

    @Override
    public CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
        return super.withSessionSecurityContext();
    }

    // MQTTListener

    @Override
    public void mqttDisconnect(DisconnectReason reason) {
        // The DISCONNECT is handed to unregisterAndSendAbort, which unregisters the client as it
        // sends the message.
        unregisterAndSendAbort(new DisconnectMQTTMessage(reason));
    }

    @Override
    public void mqttPing() {
        // Ping, subscribe, unsubscribe and publish all call resetPing first, so any of these
        // packets counts as activity on the session.
        resetPing();
        send(PingrespMQTTMessage.INSTANCE);
    }

    @Override
    public void mqttSubscribe(final short packetIdentifier, final List<String> topicFilters)
        throws MQTTSharedSubscriptionsUnsupportedException {

        // The filters are handled in request order. A shared-subscription exception is rethrown
        // out of the stream, which stops the remaining filters and skips the SUBACK, while filters
        // already processed stay subscribed.
        resetPing();
        // Each filter is subscribed in the default (empty) scope.
        final List<MQTTSubscribeReason> results = topicFilters
            .stream()
            .map(LambdaCheckedExceptionWorkarounds.rethrowFunction(this::mqttSubscribe))
            .collect(Collectors.toList());

        // The SUBACK holds one reason per filter in the same order. For example, a valid filter,
        // then an unparsable one, then a denied one yield GRANTED_QOS0, TOPIC_FILTER_INVALID,
        // NOT_AUTHORIZED.
        send(new SubackMQTTMessage(packetIdentifier, results));
    }

    private MQTTSubscribeReason mqttSubscribe(final String topicFilter)
        throws MQTTSharedSubscriptionsUnsupportedException {
        final InternalTopicSelector selector;

        // A bad filter is answered with TOPIC_FILTER_INVALID for that filter only, and the rest of
        // the batch carries on.
        try {
            selector = filterToTopicSelector(topicFilter);
        }
        catch (MQTTTopicFilterInvalidException e) {
            if (LOG.isInfoEnabled()) {
                LOG.info("MQTT_INVALID_FILTER", topicFilter, e.getMessage(), this);
            }

            return MQTTSubscribeReason.TOPIC_FILTER_INVALID;
        }

        try {
            // Subscriptions are made in the empty scope. An access-denied failure is reported as
            // NOT_AUTHORIZED rather than failing the packet.
            subscribe(selector, "");
        }
        catch (AccessDeniedException e) {
            return MQTTSubscribeReason.NOT_AUTHORIZED;
        }

        // Subscriptions are always granted at QoS 0.
        return MQTTSubscribeReason.GRANTED_QOS0;
    }

    @Override
    public void mqttUnsubscribe(final short packetIdentifier, final List<String> topicFilters) {
        resetPing();
        // Each filter is unsubscribed from the default (empty) scope.
        final List<MQTTUnsubscribeReason> results = topicFilters
            .stream()
            .map(this::mqttUnsubscribe)
            .collect(Collectors.toList());

        send(new UnsubackMQTTMessage(packetIdentifier, results));
    }

    /**
     * Unlike subscribe, a shared-subscription filter here becomes NO_SUBSCRIPTION_EXISTED instead
     * of being thrown, so an UNSUBACK is always sent for the whole list.
     */
    private MQTTUnsubscribeReason mqttUnsubscribe(final String topicFilter) {
        final InternalTopicSelector selector;

        try {
            selector = filterToTopicSelector(topicFilter);
        }
        catch (MQTTTopicFilterInvalidException e) {
            if (LOG.isInfoEnabled()) {
                LOG.info("MQTT_INVALID_FILTER", topicFilter, e.getMessage(), this);
            }

            return MQTTUnsubscribeReason.TOPIC_FILTER_INVALID;
        }
        catch (MQTTSharedSubscriptionsUnsupportedException e) {
            return MQTTUnsubscribeReason.NO_SUBSCRIPTION_EXISTED;
        }

        try {
            // Removes the selector from the empty scope only, the same scope that subscribe uses,
            // with REQUESTED as the reason.
            unsubscribe(selector, "", Topics.UnsubscribeReason.REQUESTED);
        }
        catch (AccessDeniedException e) {
            return MQTTUnsubscribeReason.NOT_AUTHORIZED;
        }

        return MQTTUnsubscribeReason.SUCCESS;
    }

    /**
     * Works in two stages: MQTTFilters converts the filter to a selector expression, which may
     * itself throw either exception, and the parser then parses that expression.
     */
    private InternalTopicSelector filterToTopicSelector(final String topicFilter)
        throws MQTTTopicFilterInvalidException, MQTTSharedSubscriptionsUnsupportedException {

        final String expression = MQTTFilters.filterToSelector(topicFilter);

        try {
            return getClientContext().getTopicSelectorParser().parse(expression);
        }
        catch (IllegalArgumentException e) {
            // A parser rejection is rethrown as an invalid-filter exception, so callers handle
            // every bad filter through a single exception type.
            throw new MQTTTopicFilterInvalidException(
                "filterToSelector(" + topicFilter + ") produced invalid selector expression: " + expression);
        }
    }

    @Override
    public void mqttPublish(
        final String topicName,
        final int qos,
        final short packetIdentifier,
        final MQTTPayloadFormat payloadFormat,
        final byte[] payload) {

        resetPing();

        // An invalid topic name is acknowledged at once and never reaches the router.
        if (!MQTTFilters.isValidTopicName(topicName)) {
            sendPuback(qos, packetIdentifier, MQTTPubAckReason.TOPIC_NAME_INVALID);
            return;
        }

        final MQTTTopicUpdateRouter topicUpdateServices = getClientContext().getMQTTTopicUpdateRouter();

        // Routing is asynchronous: the PUBACK is sent when the returned future completes, which
        // may be after this method has returned.
        topicUpdateServices
            .mqttPublish(
                topicName,
                payloadFormat,
                payload)
            .whenComplete((result, e) -> {
                // No exception means SUCCESS, access denied means NOT_AUTHORIZED, and any other
                // failure means IMPLEMENTATION_SPECIFIC_ERROR, with its message logged at debug
                // level.
                final MQTTPubAckReason reason;
                if (e == null) {
                    reason = MQTTPubAckReason.SUCCESS;
                }
                else if (e instanceof AccessDeniedException) {
                    LOG.debug("{}: MQTT publish to {} not authorised", this, topicName);
                    reason = MQTTPubAckReason.NOT_AUTHORIZED;
                }
                else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{}: MQTT publish to {} rejected: {}", this, topicName, e.getMessage());
                    }

                    reason = MQTTPubAckReason.IMPLEMENTATION_SPECIFIC_ERROR;
                }

                sendPuback(qos, packetIdentifier, reason);
            });
    }

    private void sendPuback(final int qos, final short packetIdentifier, final MQTTPubAckReason reason) {
        // Only QoS 1 publishes are acknowledged. For QoS 0, or any other value, nothing is sent,
        // including for an invalid topic name.
        if (qos == 1) {
            send(new PubackMQTTMessage(packetIdentifier, reason));
        }
    }
}
