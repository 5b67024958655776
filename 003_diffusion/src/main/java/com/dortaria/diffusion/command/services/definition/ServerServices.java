/*
 * Builds a fixed registry of the services that servers use between themselves. Each entry pairs a
 * numeric service id and a name with lookups for its request and response serialisers. Two-way
 * services are anonymous subclasses of ServiceDefinitionImpl that override both lookups. One-way
 * services are small private classes that also implement OneWayServiceDefinition and override only
 * the request lookup. Every lookup checks the peer's protocol version and whether its client type
 * is JAVA, and returns null when either check fails. After all definitions exist as static fields,
 * the static block stores each one in BY_SERVICE_ID at its id, so a definition can be found from
 * its id alone.
 */
package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol28SessionEventListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequest;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Centralized definition of all the services that operate between servers.
 *
 */
public final class ServerServices {
    /**
     * Lookup table indexed by service id. Its 195 slots allow ids 0 to 194, and 194, the highest
     * id defined here, uses the last slot. Slots for ids not defined in this class stay null, so a
     * lookup of, say, 100 yields null. The annotation suppresses the FindBugs MS_PKGPROTECT report
     * for this public static array. Static fields initialise in source order, so this array exists
     * before the static block at the end of the class fills it.
     */
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID = new ServiceDefinition<?, ?>[195];

    /**
     * The command request forwarding service.
     *
     * Request: A ForwardedCommandRequest.
     * Response: The bytes for the command response.
     */
    public static final ServiceDefinition<ForwardedCommandRequest, IBytes> FORWARDING_COMMAND_SERVICE = new ServiceDefinitionImpl<ForwardedCommandRequest, IBytes>(
        96,
        "FORWARDING_COMMAND_SERVICE",
        null,
        null) {

        // The command forwarding service (id 96) needs protocol 12 or later and a JAVA peer. For
        // example, a JAVA peer on version 11 gets null, and so does a peer of any other client
        // type on version 12.
        @Override
        public Serialiser<ForwardedCommandRequest> requestSerialiserFor(SerialisationContext serialisers, final ClientType clientType, final int protocolVersion) {
            // Both conditions must hold. Version alone is not enough, because a non-JAVA peer at
            // any version falls through to the else branch.
            if (protocolVersion >= 12 && clientType == ClientType.JAVA) {
                // The serialiser is obtained from the supplied SerialisationContext by class
                // rather than being constructed here.
                return serialisers.getInstance(ForwardedCommandRequestSerialiser.class);
            } else {
                return null;
            }
        }

        // Uses exactly the same condition as the request lookup. So for any client type and
        // version, either both serialisers are returned or neither is.
        @Override
        public Serialiser<IBytes> responseSerialiserFor(SerialisationContext serialisers, final ClientType clientType, final int protocolVersion) {
            // IBytesSerialiser handles the reply as raw bytes, so this lookup does not depend on
            // which command was forwarded.
            if (protocolVersion >= 12 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(IBytesSerialiser.class);
            } else {
                return null;
            }
        }
    };

    /**
     * The owned topic removal service.
     *
     * Request: A RemoveOwnedTopicsRequest.
     * Response: An OwnedTopicRemovalServiceResult.
     */
    public static final ServiceDefinition<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult> OWNED_TOPIC_REMOVAL = new ServiceDefinitionImpl<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult>(
        110,
        "OWNED_TOPIC_REMOVAL",
        null,
        null) {

        // Owned topic removal (id 110) shares the version 12 threshold with command forwarding. A
        // peer below 12, or one that is not JAVA, gets null.
        @Override
        public Serialiser<RemoveOwnedTopicsRequest> requestSerialiserFor(SerialisationContext serialisers, final ClientType clientType, final int protocolVersion) {
            if (protocolVersion >= 12 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(RemoveOwnedTopicsRequestSerialiser.class);
            } else {
                return null;
            }
        }

        // Uses the same gate as the request above, so a given peer gets both the
        // RemoveOwnedTopicsRequest and OwnedTopicRemovalServiceResult serialisers, or neither.
        @Override
        public Serialiser<OwnedTopicRemovalServiceResult> responseSerialiserFor(SerialisationContext serialisers, final ClientType clientType, final int protocolVersion) {
            if (protocolVersion >= 12 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(OwnedTopicRemovalServiceResultSerialiser.class);
            } else {
                return null;
            }
        }
    };

    /**
     * The peer authenticator service.
     *
     * Request: A PeerAuthenticatorRequest.
     * Response: A PeerAuthenticatorResponse.
     */
    public static final ServiceDefinition<PeerAuthenticatorRequest, PeerAuthenticatorResponse> PEER_AUTHENTICATOR = new ServiceDefinitionImpl<PeerAuthenticatorRequest, PeerAuthenticatorResponse>(
        150,
        "PEER_AUTHENTICATOR",
        null,
        null) {

        // Peer authentication (id 150) requires protocol 17. A JAVA peer on 16 gets null, while a
        // JAVA peer on 17 gets PeerAuthenticatorRequestSerialiser.
        @Override
        public Serialiser<PeerAuthenticatorRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(PeerAuthenticatorRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        // The parameter named version plays the same role as protocolVersion in the request lookup
        // and uses the same threshold of 17.
        @Override
        public Serialiser<PeerAuthenticatorResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int version) {
            if (version >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(PeerAuthenticatorResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The service used to forward missing topic events from one server to another.
     *
     * Request: The MissingTopicEvent.
     * Response: Void.
     */
    public static final ServiceDefinition<MissingTopicEvent, Void> PEER_HANDLE_MISSING_TOPIC = new ServiceDefinitionImpl<MissingTopicEvent, Void>(
        152,
        "PEER_HANDLE_MISSING_TOPIC",
        null,
        null) {

        // Missing topic events (id 152) are gated at protocol 23, later than the neighbouring ids
        // 150 and 153, which both use 17. For example, a JAVA peer on 20 can use id 150 but gets
        // null here.
        @Override
        public Serialiser<MissingTopicEvent> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 23 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MissingTopicEventSerialiser.class);
            }
            else {
                return null;
            }
        }

        // The reply type is Void, so NullSerialiser is returned for it, under the same version 23
        // and JAVA condition as the request.
        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int version) {
            if (version >= 23 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The service used to notify servers when the removal state of a topic changes.
     *
     * Request: The TopicRemovalStateChangeEvent.
     * Response: Void.
     */
    public static final ServiceDefinition<TopicRemovalStateChangeEvent, Void> NOTIFY_TOPIC_REMOVAL_STATE_CHANGE = new ServiceDefinitionImpl<TopicRemovalStateChangeEvent, Void>(
        153,
        "NOTIFY_TOPIC_REMOVAL_STATE_CHANGE",
        null,
        "true") {

        // Id 153 is the only definition in this class whose fourth constructor argument is
        // non-null; it passes the string "true" to ServiceDefinitionImpl. Requests need protocol
        // 17 and a JAVA peer.
        @Override
        public Serialiser<TopicRemovalStateChangeEvent> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(TopicRemovalStateChangeEventSerialiser.class);
            }
            else {
                return null;
            }
        }

        // The Void reply uses NullSerialiser and the same version 17 gate as the request.
        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int version) {
            if (version >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The service used to query a server for the topic removal state.
     *
     * Request: A TopicRemovalStateRequest
     * Response: A TopicRemovalStateResponse
     */
    public static final ServiceDefinition<TopicRemovalStateRequest, TopicRemovalStateResponse> QUERY_TOPIC_REMOVAL_STATE = new ServiceDefinitionImpl<TopicRemovalStateRequest, TopicRemovalStateResponse>(
        154,
        "QUERY_TOPIC_REMOVAL_STATE",
        null,
        null) {

        // The single-server removal state query (id 154) is gated at protocol 17 and a JAVA peer,
        // like ids 150, 153 and 155.
        @Override
        public Serialiser<TopicRemovalStateRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(TopicRemovalStateRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        // QUERY_CLUSTER_TOPIC_REMOVAL_STATE returns the same TopicRemovalStateResponseSerialiser
        // class. So ids 154 and 155 share one response encoding from version 17 onward.
        @Override
        public Serialiser<TopicRemovalStateResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int version) {
            if (version >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(TopicRemovalStateResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The service used to query the cluster for the topic removal state.
     *
     * Request: A TopicRemovalClusterStateRequest
     * Response: A TopicRemovalStateResponse
     */
    public static final ServiceDefinition<TopicRemovalClusterStateRequest, TopicRemovalStateResponse> QUERY_CLUSTER_TOPIC_REMOVAL_STATE = new ServiceDefinitionImpl<TopicRemovalClusterStateRequest, TopicRemovalStateResponse>(
        155,
        "QUERY_CLUSTER_TOPIC_REMOVAL_STATE",
        null,
        null) {

        // The cluster-wide query (id 155) differs from id 154 only in its request type and
        // serialiser. The version 17 and JAVA gate is identical.
        @Override
        public Serialiser<TopicRemovalClusterStateRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(TopicRemovalClusterStateRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        // Returns the same serialiser class as id 154's response lookup, under the same condition.
        @Override
        public Serialiser<TopicRemovalStateResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int version) {
            if (version >= 17 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(TopicRemovalStateResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The <code>PEER_MESSAGING_SEND</code> service.
     *
     * <b>Request</b>: A PeerMessagingSendRequest
     * <b>Response</b>: A MessagingResponse
     */
	public static final ServiceDefinition<PeerMessagingSendRequest, MessagingResponse> PEER_MESSAGING_SEND = new ServiceDefinitionImpl<PeerMessagingSendRequest, MessagingResponse>(
	    156,
	    "PEER_MESSAGING_SEND",
	    null,
	    null) {

        // The three peer messaging services (ids 156, 160 and 161) all start at protocol 18. For
        // example, a JAVA peer on 17 gets null for all three.
        @Override
        public Serialiser<PeerMessagingSendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 18 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(PeerMessagingSendRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        // The same MessagingResponseSerialiser class is returned for PEER_MESSAGING_SEND_CLIENT at
        // id 161.
        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 18 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The <code>PEER_MESSAGING_SEND_FILTER</code> service.
     *
     * <b>Request</b>: A MessagingClientFilterSendRequest
     * <b>Response</b>: An Integer
     */
	public static final ServiceDefinition<MessagingClientFilterSendRequest, Integer> PEER_MESSAGING_SEND_FILTER = new ServiceDefinitionImpl<MessagingClientFilterSendRequest, Integer>(
        160,
        "PEER_MESSAGING_SEND_FILTER",
        null,
        null) {

        // Id 160 is gated at protocol 18 and a JAVA peer, like ids 156 and 161.
        @Override
        public Serialiser<MessagingClientFilterSendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 18 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        // The reply is a plain Integer encoded by IntegerSerialiser, unlike the MessagingResponse
        // replies of ids 156 and 161.
        @Override
        public Serialiser<Integer> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 18 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(IntegerSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The <code>PEER_MESSAGING_SEND_CLIENT</code> service.
     *
     * <b>Request</b>: A MessagingClientSendRequest
     * <b>Response</b>: A MessagingResponse
     */
	public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> PEER_MESSAGING_SEND_CLIENT = new ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse>(
        161,
        "PEER_MESSAGING_SEND_CLIENT",
        null,
        null) {

        // Id 161 takes a MessagingClientSendRequest under the same version 18 and JAVA condition
        // as the other messaging services.
        @Override
        public Serialiser<MessagingClientSendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 18 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MessagingClientSendRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        // Returns the same response serialiser class as id 156.
        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 18 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

	/**
     * The MQTT publish forwarding service.
     *
     * <b>Request</b>: An MQTTPublishRequest
     * <b>Response</b>: null
     */
	public static final ServiceDefinition<MQTTPublishRequest, Void> FORWARD_MQTT_PUBLISH = new ServiceDefinitionImpl<MQTTPublishRequest, Void>(
        167,
        "FORWARD_MQTT_PUBLISH",
        null,
        null) {

        // MQTT publish forwarding (id 167) needs protocol 20. A JAVA peer on 19 gets null here.
        @Override
        public Serialiser<MQTTPublishRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 20 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MQTTPublishRequestSerialiser.class);
            } else {
                return null;
            }
        }

        // The Void reply uses NullSerialiser, gated at version 20 like the request.
        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 20 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(NullSerialiser.class);
            } else {
                return null;
            }
        }
    };

    /**
     * This service is used to control MQTT session take over at a cluster level.
     *
     * <b>Request</b>: MQTTSessionNotification
     * <b>Response</b>: MQTTSessionTakeOverResult
     */
    public static final ServiceDefinition<MQTTSessionNotification, MQTTSessionTakeOverResult> MQTT_SESSION_TAKE_OVER = new ServiceDefinitionImpl<MQTTSessionNotification, MQTTSessionTakeOverResult>(
        169,
        "MQTT_SESSION_TAKE_OVER",
        null,
        null) {

        // MQTT session take over (id 169) uses the same protocol 20 threshold as MQTT publish
        // forwarding at id 167.
        @Override
        public Serialiser<MQTTSessionNotification> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 20 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MQTTSessionNotificationSerialiser.class);
            }
            else {
                return null;
            }
        }

        // Returns the take-over result serialiser only when the request side would also be
        // available, at version 20 or later with a JAVA peer.
        @Override
        public Serialiser<MQTTSessionTakeOverResult> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 20 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(MQTTSessionTakeOverResultSerialiser.class);
            }
            else {
                return null;
            }
        }
    };

    /**
     * The <code>PEER_GATEWAY_CLIENT_REQUEST</code> service.
     *
     * <b>Request</b>: A {@link GatewayClientRequest GatewayClientRequest}
     * <b>Response</b>: A {@link GatewayResponse GatewayResponse}
     */
	public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> PEER_GATEWAY_CLIENT_REQUEST = new ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse>(
        172,
        "PEER_GATEWAY_CLIENT_REQUEST",
        null,
        null) {

        // Gateway requests (id 172) have a single encoding from protocol 21 onward. For example, a
        // JAVA peer on 22 and one on 25 both get GatewayClientRequestSerialiser.
        @Override
		public Serialiser<GatewayClientRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
	        if (protocolVersion >= 21 && clientType == ClientType.JAVA) {
	            return serialisers.getInstance(GatewayClientRequestSerialiser.class);
	        }
	        else {
	            return null;
	        }
		}

	    // Chooses between two response encodings by version. A JAVA peer on 25 gets
	    // Protocol24GatewayResponseSerialiser, one on 22 gets GatewayResponseSerialiser, and one
	    // on 20 gets null. Any non-JAVA peer gets null at every version.
	    @Override
	    public Serialiser<GatewayResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, final int protocolVersion) {
	        // This check must come first, because every version of 24 or more also passes the 21
	        // check below. Swapping the two would return GatewayResponseSerialiser to JAVA peers
	        // on 24 and later.
	        if (protocolVersion >= 24 && clientType == ClientType.JAVA) {
                    return serialisers.getInstance(Protocol24GatewayResponseSerialiser.class);
                }
	        // Reached only when the check above failed. For JAVA peers this branch therefore
	        // covers versions 21, 22 and 23.
	        if (protocolVersion >= 21 && clientType == ClientType.JAVA) {
	            return serialisers.getInstance(GatewayResponseSerialiser.class);
	        }
	        else {
	            // Non-JAVA peers fall through both checks to here, whatever their version.
	            return null;
	        }
	    }
    };

	/**
	 * The <code>PEER_SESSION_EVENT_REGISTRATION</code> service.
	 * <p>
	 * <b>Request</b>: {@link SessionEventListenerRegistrationRequest}
	 * </p><p>
	 * <b>Response</b>: {@link ErrorReportList}
	 * </p>
	 */
	public static final ServiceDefinition<SessionEventListenerRegistrationRequest, ErrorReportList> PEER_SESSION_EVENT_REGISTRATION = new ServiceDefinitionImpl<SessionEventListenerRegistrationRequest, ErrorReportList>(
            192,
            "PEER_SESSION_EVENT_REGISTRATION",
            null,
            null) {

        // Session event registration (id 192) requires protocol 28, the highest threshold in this
        // class, which ids 193 and 194 share. A JAVA peer on 27 gets null.
        @Override
        public Serialiser<SessionEventListenerRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 28 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(Protocol28SessionEventListenerRegistrationRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        // Replies are an ErrorReportList encoded by ErrorReportListSerialiser, under the same
        // version 28 and JAVA condition.
        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 28 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(ErrorReportListSerialiser.class);
            }
            else {
                return null;
            }
        }
	};

	/**
	 * The <code>PEER_SESSION_EVENT_DEREGISTRATION</code> service.
	 * <p>
	 * <b>Request</b>: {@link ConversationId}
	 * </p><p>
	 * <b>Response</b>: {@link Void}
	 * </p>
	 */
	public static final ServiceDefinition<ConversationId, Void> PEER_SESSION_EVENT_DEREGISTRATION = new ServiceDefinitionImpl<ConversationId, Void>(
            193,
            "PEER_SESSION_EVENT_DEREGISTRATION",
            null,
            null) {

        // Deregistration (id 193) sends only a ConversationId, encoded by
        // ConversationIdSerialiser, at protocol 28 and above.
        @Override
        public Serialiser<ConversationId> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 28 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(ConversationIdSerialiser.class);
            }
            else {
                return null;
            }
        }

        // The Void reply uses NullSerialiser, gated at 28 like the request.
        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 28 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
	};

    /**
     * This service is used to forward partition events from one cluster node to another.
     *
     * Request: PartitionEvent
     * Response: Void
     */
    public static final OneWayServiceDefinition<PartitionEvent> PARTITION_EVENT = new ServiceDefinition104();

    /**
     * This service is used to route replicated topic added stream messages to partition owners.
     *
     * Request: TopicSpecificationInfo
     * Response: Void
     */
    public static final OneWayServiceDefinition<TopicSpecificationInfo> REPLICATION_STREAM_TOPIC_ADDED = new ServiceDefinition107();

    /**
     * This service is used to route replicated topic removed stream messages to partition owners.
     *
     * Request: TopicRemoved
     * Response: Void
     */
    public static final OneWayServiceDefinition<TopicRemoved> REPLICATION_STREAM_TOPIC_REMOVED = new ServiceDefinition108();

    /**
     * This service is used to send serialised user objects to remote sites.
     *
     * Request: SerialisedObject
     * Response: Void
     */
    public static final OneWayServiceDefinition<SerialisedObject> SEND_SERIALISED_OBJECT = new ServiceDefinition134();

    /**
     * This service is used to send key removal messages to remote sites.
     *
     * Request: SerialisedKey
     * Response: Void
     */
    public static final OneWayServiceDefinition<SerialisedKey> REMOVE_SERIALISED_OBJECT = new ServiceDefinition140();


    /**
     * This service is used to send a batch of session events to peers.
     *
     * Request: SessionPropertiesEventBatch
     * Response: Void
     */
    public static final OneWayServiceDefinition<SessionPropertiesEventBatch> PEER_SESSION_EVENT = new ServiceDefinition194();

    // Index every service by its service id.
    static {
        // Each assignment stores a definition at the index equal to the id it passed to
        // ServiceDefinitionImpl. For example, FORWARDING_COMMAND_SERVICE was built with 96 and
        // goes into slot 96. This block follows every service field in source order, so none of
        // these values is null when stored. An index of 195 or more would throw
        // ArrayIndexOutOfBoundsException during class initialisation, and reusing an index would
        // silently replace the earlier entry.
        BY_SERVICE_ID[96] = FORWARDING_COMMAND_SERVICE;
        BY_SERVICE_ID[110] = OWNED_TOPIC_REMOVAL;
        BY_SERVICE_ID[150] = PEER_AUTHENTICATOR;
        BY_SERVICE_ID[152] = PEER_HANDLE_MISSING_TOPIC;
        BY_SERVICE_ID[153] = NOTIFY_TOPIC_REMOVAL_STATE_CHANGE;
        BY_SERVICE_ID[154] = QUERY_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[155] = QUERY_CLUSTER_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[156] = PEER_MESSAGING_SEND;
        BY_SERVICE_ID[160] = PEER_MESSAGING_SEND_FILTER;
        BY_SERVICE_ID[161] = PEER_MESSAGING_SEND_CLIENT;
        BY_SERVICE_ID[167] = FORWARD_MQTT_PUBLISH;
        BY_SERVICE_ID[169] = MQTT_SESSION_TAKE_OVER;
        BY_SERVICE_ID[172] = PEER_GATEWAY_CLIENT_REQUEST;
        // Ids 192 and 193 are adjacent to the one-way PEER_SESSION_EVENT at 194, the last slot of
        // the array.
        BY_SERVICE_ID[192] = PEER_SESSION_EVENT_REGISTRATION;
        BY_SERVICE_ID[193] = PEER_SESSION_EVENT_DEREGISTRATION;
        // The one-way services are stored after the two-way ones. The order of these assignments
        // has no effect, because every slot used is distinct.
        BY_SERVICE_ID[104] = PARTITION_EVENT;
        BY_SERVICE_ID[107] = REPLICATION_STREAM_TOPIC_ADDED;
        BY_SERVICE_ID[108] = REPLICATION_STREAM_TOPIC_REMOVED;
        BY_SERVICE_ID[134] = SEND_SERIALISED_OBJECT;
        BY_SERVICE_ID[140] = REMOVE_SERIALISED_OBJECT;
        // 194 is the last valid index of the 195-slot array, so a service with a higher id also
        // needs the array size raised.
        BY_SERVICE_ID[194] = PEER_SESSION_EVENT;
    }

    /**
     * Private so the class cannot be instantiated. It only holds static definitions.
     */
    private ServerServices() {
    }

    /**
     * Each one-way service is a named class because it both extends ServiceDefinitionImpl and
     * implements OneWayServiceDefinition, and an anonymous class can do only one of these. The
     * response type is Void, and since responseSerialiserFor is not overridden, the response side
     * is whatever ServiceDefinitionImpl supplies.
     */
    private static final class ServiceDefinition104 extends ServiceDefinitionImpl<PartitionEvent, Void>
            implements OneWayServiceDefinition<PartitionEvent> {
        ServiceDefinition104() {
            // The id 104 passed here matches the slot PARTITION_EVENT is stored at in the static
            // block, and the two must stay in step.
            super(104, "PARTITION_EVENT", null, null);
        }

        /**
         * Partition events need protocol 12 or later and a JAVA peer. Any older or non-JAVA peer
         * gets null.
         */
        @Override
        public Serialiser<PartitionEvent> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 12 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(PartitionEventSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    private static final class ServiceDefinition107 extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
            implements OneWayServiceDefinition<TopicSpecificationInfo> {
        ServiceDefinition107() {
            // Id 107 and its name must match the slot and field used for
            // REPLICATION_STREAM_TOPIC_ADDED.
            super(107, "REPLICATION_STREAM_TOPIC_ADDED", null, null);
        }

        /**
         * Topic-added messages need protocol 14, while the topic-removed messages of id 108 need
         * only 12. A JAVA peer on 13 therefore gets null here but a serialiser for id 108.
         */
        @Override
        public Serialiser<TopicSpecificationInfo> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 14 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    private static final class ServiceDefinition108 extends ServiceDefinitionImpl<TopicRemoved, Void>
            implements OneWayServiceDefinition<TopicRemoved> {
        ServiceDefinition108() {
            // Id 108 must match the slot REPLICATION_STREAM_TOPIC_REMOVED is stored at.
            super(108, "REPLICATION_STREAM_TOPIC_REMOVED", null, null);
        }

        /**
         * Gated at protocol 12 with a JAVA peer, the same threshold as partition events at id 104.
         */
        @Override
        public Serialiser<TopicRemoved> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 12 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(TopicRemovedSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    private static final class ServiceDefinition134 extends ServiceDefinitionImpl<SerialisedObject, Void>
            implements OneWayServiceDefinition<SerialisedObject> {
        ServiceDefinition134() {
            // Id 134 must match the slot SEND_SERIALISED_OBJECT is stored at.
            super(134, "SEND_SERIALISED_OBJECT", null, null);
        }

        /**
         * Serialised objects (id 134) and key removals (id 140) both start at protocol 16. A JAVA
         * peer on 15 gets null for both.
         */
        @Override
        public Serialiser<SerialisedObject> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 16 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(SerialisedObjectSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    private static final class ServiceDefinition140 extends ServiceDefinitionImpl<SerialisedKey, Void>
            implements OneWayServiceDefinition<SerialisedKey> {
        ServiceDefinition140() {
            // Id 140 must match the slot REMOVE_SERIALISED_OBJECT is stored at.
            super(140, "REMOVE_SERIALISED_OBJECT", null, null);
        }

        /**
         * Returns SerialisedKeySerialiser under the same version 16 and JAVA condition as id 134.
         */
        @Override
        public Serialiser<SerialisedKey> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 16 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(SerialisedKeySerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    private static final class ServiceDefinition194 extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
            implements OneWayServiceDefinition<SessionPropertiesEventBatch> {
        ServiceDefinition194() {
            // Id 194 is the highest id in the class and fills the last slot of BY_SERVICE_ID.
            super(194, "PEER_SESSION_EVENT", null, null);
        }

        /**
         * Session event batches (id 194) require protocol 28. A JAVA peer on 28 or later gets
         * Protocol16SessionPropertiesEventBatchSerialiser, and every other peer gets null.
         */
        @Override
        public Serialiser<SessionPropertiesEventBatch> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
            if (protocolVersion >= 28 && clientType == ClientType.JAVA) {
                return serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

}
