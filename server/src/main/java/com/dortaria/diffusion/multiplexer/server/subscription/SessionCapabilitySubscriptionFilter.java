package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.utils.FastEncoder;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Filter subscriptions to MultiplexerTopic objects that cannot be sent to a client because the relevant session
 * lacks the relevant capability.
 *
 * <ul>
 *     <li>MQTT sessions cannot subscribe to RECORD_V2 topics or topics with long or unsupported-by-MQTT paths;</li>
 *     <li>other sessions can subscribe to DOUBLE, INT64, STRING, TIME_SERIES and RECORD_V2 topics only if a
 *     subscription notification can be serialised for them; RECORD_V2 topics are also allowed in record
 *     compatibility mode for sessions that are not remote servers.</li>
 * </ul>
 */
@Immutable
final class SessionCapabilitySubscriptionFilter implements SubscriptionFilter {

    private static final String RECORD_COMPATIBILITY_PROPERTY = "diffusion.record_compatibility";

    private static final Logger LOG = I18nLogger.getLogger(SessionCapabilitySubscriptionFilter.class);

	private final SerialisationContext serialisers;
	private final boolean recordCompatibilityMode;

    SessionCapabilitySubscriptionFilter(SerialisationContext serialisers) {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // An absent property gives false.
        this(serialisers, Boolean.getBoolean(RECORD_COMPATIBILITY_PROPERTY));
    }

    SessionCapabilitySubscriptionFilter(SerialisationContext serialisers, boolean recordCompatibilityMode) {
        this.serialisers = serialisers;
        this.recordCompatibilityMode = recordCompatibilityMode;
        if (recordCompatibilityMode) {
            LOG.info("RECORD_COMPATIBILITY_PROPERTY_ENABLED");
        }
    }

    @Override
    public boolean subscribe(ServerMultiplexerState state,
                             SubscriberMultiplexerState client,
                             MultiplexerTopic topic,
                             SelectionCache selectionCache) {
        // The filter returns true to exclude, so unsupported topics are filtered out.
        return !isSupportedByClient(topic, client);
    }

    private boolean canPresentRecordV2AsRecord(SubscriberMultiplexerState client) {
        return recordCompatibilityMode && !client.isRemoteServerClient();
    }

    private boolean isSupportedByClient(MultiplexerTopic topic, SubscriberMultiplexerState client) {
        final InternalClient internalClient = client.getInternalClient();
        // MQTT is decided before the type switch, so MQTT sessions never go through the serialiser
        // check.
        if (internalClient.getConnectionType().getClientType() == ClientType.MQTT) {
            return isSupportedByMQTTSession(topic);
        }

        switch (topic.getTopicSpecification().getType()) {
            case DOUBLE:
            case INT64:
            case STRING:
            case TIME_SERIES:
                return canSerialiseNotification(internalClient);
            case RECORD_V2:
                // RECORD_V2 is accepted if either a notification can be serialised or
                // compatibility mode applies to this client.
                return canSerialiseNotification(internalClient) || canPresentRecordV2AsRecord(client);
            // All other types are always supported for non-MQTT sessions.
            default:
                return true;
        }
    }

    private static boolean isSupportedByMQTTSession(MultiplexerTopic topic) {
        if (topic.getTopicSpecification().getType() == TopicType.RECORD_V2)  {
            // MQTT cannot represent records API-wise.
            return false;
        }
        final String path = topic.getPath();
        // Fewer than 0x4000 chars encodes to at most 3 × 16383 = 49149 UTF-8 bytes, so only longer
        // paths pay for measuring. The encoded length must fit MQTT's 16-bit string length, and
        // MQTT topic names cannot contain U+0000.
        return (path.length() < 0x4000 || FastEncoder.utf8Length(path) < 0x10000) && path.indexOf('\0') < 0;
    }

    private boolean canSerialiseNotification(InternalClient internalClient) {
        // A null serialiser means this client type and protocol version cannot receive the
        // subscription notification.
        return CommonServices.NOTIFY_SUBSCRIPTION.requestSerialiserFor(
                serialisers,
                internalClient.getConnectionType().getClientType(),
                internalClient.getProtocolVersion().asByte()) != null;
    }

}
