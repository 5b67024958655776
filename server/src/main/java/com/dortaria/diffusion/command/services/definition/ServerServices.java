/*
 * Defines the server's peer-to-peer service definitions and puts them in a table indexed by
 * service ID. Each definition pairs a numeric ID and a name with methods that choose the request
 * and response serialisers for a given client type and protocol version. Every request and
 * response method shown returns a serialiser only for Java clients at or above a minimum version,
 * and returns null otherwise. Request-response services are anonymous subclasses of
 * ServiceDefinitionImpl. One-way services are private nested classes that also implement
 * OneWayServiceDefinition and override only the request side. A static block runs after all the
 * constant fields are set and stores each definition in BY_SERVICE_ID at its ID.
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
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandResponse;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandResponseSerialiser;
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
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValueSerialiser;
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
 * Contains all the server services.
 *
 */
public final class ServerServices {
    /**
     * Server services indexed by the service ID.
     */
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID =
            new ServiceDefinition<?, ?>[195];

    /**
     * Forwarding Command Service.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<ForwardedCommandRequest, ForwardedCommandResponse> FORWARDING_COMMAND_SERVICE =
            new ServiceDefinitionImpl<ForwardedCommandRequest, ForwardedCommandResponse>(
                    96,
                    "FORWARDING_COMMAND_SERVICE",
                    null,
                    "false") {
                // Chooses how a forwarded command request is encoded. A Java peer at version 12
                // gets ForwardedCommandRequestSerialiser. A Java peer at version 11, or a non-Java
                // client even at version 30, gets null, and null means no encoding is offered for
                // that connection.
                @Override
                public Serialiser<ForwardedCommandRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    // Both tests must pass. The version floor alone would admit every client type,
                    // and the client check alone would admit Java peers on old versions.
                    if (protocolVersion >= 12
                            && clientType == ClientType.JAVA) {
                        // The serialiser is requested from the context by its class, so the
                        // context supplies the instance and this definition never constructs one.
                        return serialisers.getInstance(
                                ForwardedCommandRequestSerialiser.class);
                    }

                    // Reached for every version below 12 and for every client type other than
                    // JAVA.
                    return null;
                }

                // Uses the same floor and client check as the request side, so a connection gets
                // both forwarded-command serialisers or neither.
                @Override
                public Serialiser<ForwardedCommandResponse> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 12
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                ForwardedCommandResponseSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Owned topic removal service.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult> OWNED_TOPICS_REMOVAL =
            new ServiceDefinitionImpl<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult>(
                    110,
                    "OWNED_TOPICS_REMOVAL",
                    null,
                    "false") {
                // Owned-topic removal request for Java peers from version 12. OWNED_TOPIC_REMOVAL
                // below reuses the same RemoveOwnedTopicsRequestSerialiser with a higher floor.
                @Override
                public Serialiser<RemoveOwnedTopicsRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 12
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                RemoveOwnedTopicsRequestSerialiser.class);
                    }

                    return null;
                }

                // Replies are an OwnedTopicRemovalServiceResult with its own serialiser, under the
                // same version 12 and Java test as the request.
                @Override
                public Serialiser<OwnedTopicRemovalServiceResult> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 12
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                OwnedTopicRemovalServiceResultSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Owned topic removal service answering with a boolean result.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<RemoveOwnedTopicsRequest, Boolean> OWNED_TOPIC_REMOVAL =
            new ServiceDefinitionImpl<RemoveOwnedTopicsRequest, Boolean>(
                    111,
                    "OWNED_TOPIC_REMOVAL",
                    null,
                    "false") {
                // Shares its request type and serialiser with service 110 but accepts only version
                // 29 or later. A Java peer at version 28 gets a serialiser from service 110 and
                // null from this one.
                @Override
                public Serialiser<RemoveOwnedTopicsRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 29
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                RemoveOwnedTopicsRequestSerialiser.class);
                    }

                    return null;
                }

                // The Boolean reply is written with BooleanSerialiser, also only from version 29,
                // so the request and reply sides of service 111 become available together.
                @Override
                public Serialiser<Boolean> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 29
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                BooleanSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Peer authenticator service.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<PeerAuthenticatorRequest, PeerAuthenticatorResponse> PEER_AUTHENTICATOR =
            new ServiceDefinitionImpl<PeerAuthenticatorRequest, PeerAuthenticatorResponse>(
                    150,
                    "PEER_AUTHENTICATOR",
                    null,
                    "false") {
                // Peer authentication requests are encoded for Java peers from version 17. Version
                // 16 and below get null.
                @Override
                public Serialiser<PeerAuthenticatorRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                PeerAuthenticatorRequestSerialiser.class);
                    }

                    return null;
                }

                // Pairs PeerAuthenticatorResponseSerialiser with the request under the same
                // version 17 floor.
                @Override
                public Serialiser<PeerAuthenticatorResponse> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                PeerAuthenticatorResponseSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Service to handle missing topic notification.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<MissingTopicEvent, Void> PEER_HANDLE_MISSING_TOPIC =
            new ServiceDefinitionImpl<MissingTopicEvent, Void>(
                    152,
                    "PEER_HANDLE_MISSING_TOPIC",
                    null,
                    "false") {
                // Missing-topic events are encoded for Java peers from version 23. A peer at
                // version 22 gets null.
                @Override
                public Serialiser<MissingTopicEvent> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 23
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MissingTopicEventSerialiser.class);
                    }

                    return null;
                }

                // The response type is Void, but a serialiser is still returned: NullSerialiser,
                // under the same version 23 test, so the reply side is defined whenever the
                // request side is.
                @Override
                public Serialiser<Void> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 23
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                NullSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Service for notification of topic removal state changes.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<TopicRemovalStateChangeEvent, Void> NOTIFY_TOPIC_REMOVAL_STATE_CHANGE =
            new ServiceDefinitionImpl<TopicRemovalStateChangeEvent, Void>(
                    153,
                    "NOTIFY_TOPIC_REMOVAL_STATE_CHANGE",
                    null,
                    "false") {
                // Topic removal state change events are encoded for Java peers from version 17.
                @Override
                public Serialiser<TopicRemovalStateChangeEvent> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                TopicRemovalStateChangeEventSerialiser.class);
                    }

                    return null;
                }

                // The Void reply gets NullSerialiser at the same version 17 floor as the event.
                @Override
                public Serialiser<Void> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                NullSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Service for querying topic removal state.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<TopicRemovalStateRequest, TopicRemovalStateResponse> QUERY_TOPIC_REMOVAL_STATE =
            new ServiceDefinitionImpl<TopicRemovalStateRequest, TopicRemovalStateResponse>(
                    154,
                    "QUERY_TOPIC_REMOVAL_STATE",
                    null,
                    "false") {
                // Removal state queries also start at version 17. Their reply type and serialiser
                // are shared with the cluster-wide query, service 155.
                @Override
                public Serialiser<TopicRemovalStateRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                TopicRemovalStateRequestSerialiser.class);
                    }

                    return null;
                }

                // Returns TopicRemovalStateResponseSerialiser, the same class that service 155
                // returns for its responses.
                @Override
                public Serialiser<TopicRemovalStateResponse> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                TopicRemovalStateResponseSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Service for querying cluster topic removal state.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<TopicRemovalClusterStateRequest, TopicRemovalStateResponse> QUERY_CLUSTER_TOPIC_REMOVAL_STATE =
            new ServiceDefinitionImpl<TopicRemovalClusterStateRequest, TopicRemovalStateResponse>(
                    155,
                    "QUERY_CLUSTER_TOPIC_REMOVAL_STATE",
                    null,
                    "false") {
                // The cluster-wide query has a different request type and serialiser from service
                // 154, but the same version 17 floor and the same response type.
                @Override
                public Serialiser<TopicRemovalClusterStateRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                TopicRemovalClusterStateRequestSerialiser.class);
                    }

                    return null;
                }

                // The response side matches service 154 exactly, so both query services decode
                // replies with one serialiser class.
                @Override
                public Serialiser<TopicRemovalStateResponse> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 17
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                TopicRemovalStateResponseSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Peer to peer messaging send request.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<PeerMessagingSendRequest, MessagingResponse> PEER_MESSAGING_SEND =
            new ServiceDefinitionImpl<PeerMessagingSendRequest, MessagingResponse>(
                    156,
                    "PEER_MESSAGING_SEND",
                    null,
                    "false") {
                // Peer messaging send starts at version 18. Services 156, 160 and 161 all share
                // this floor, so a Java peer at version 18 has all three and a peer at 17 has
                // none.
                @Override
                public Serialiser<PeerMessagingSendRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 18
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                PeerMessagingSendRequestSerialiser.class);
                    }

                    return null;
                }

                // MessagingResponseSerialiser is also returned by service 161, which replies with
                // the same MessagingResponse type.
                @Override
                public Serialiser<MessagingResponse> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 18
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MessagingResponseSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Peer to peer messaging client filter send request.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<MessagingClientFilterSendRequest, Integer> PEER_MESSAGING_SEND_FILTER =
            new ServiceDefinitionImpl<MessagingClientFilterSendRequest, Integer>(
                    160,
                    "PEER_MESSAGING_SEND_FILTER",
                    null,
                    "false") {
                // Filtered send requests are encoded from version 18, like the other peer
                // messaging services.
                @Override
                public Serialiser<MessagingClientFilterSendRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 18
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MessagingClientFilterSendRequestSerialiser.class);
                    }

                    return null;
                }

                // The reply is an Integer rather than a MessagingResponse, so IntegerSerialiser is
                // returned under the same version 18 test.
                @Override
                public Serialiser<Integer> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 18
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                IntegerSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Peer to peer messaging send to client request.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> PEER_MESSAGING_SEND_CLIENT =
            new ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse>(
                    161,
                    "PEER_MESSAGING_SEND_CLIENT",
                    null,
                    "false") {
                // Send-to-client requests are encoded from version 18.
                @Override
                public Serialiser<MessagingClientSendRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 18
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MessagingClientSendRequestSerialiser.class);
                    }

                    return null;
                }

                // Shares MessagingResponseSerialiser and its floor with service 156.
                @Override
                public Serialiser<MessagingResponse> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 18
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MessagingResponseSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Forward MQTT Publish.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<MQTTPublishRequest, Void> FORWARD_MQTT_PUBLISH =
            new ServiceDefinitionImpl<MQTTPublishRequest, Void>(
                    167,
                    "FORWARD_MQTT_PUBLISH",
                    null,
                    "false") {
                // MQTT publish forwarding is offered from version 20. Both MQTT services, 167 and
                // 169, use this floor.
                @Override
                public Serialiser<MQTTPublishRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 20
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MQTTPublishRequestSerialiser.class);
                    }

                    return null;
                }

                // The Void reply gets NullSerialiser from version 20.
                @Override
                public Serialiser<Void> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 20
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                 NullSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Take over an MQTT session.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<MQTTSessionNotification, MQTTSessionTakeOverResult> MQTT_SESSION_TAKE_OVER =
            new ServiceDefinitionImpl<MQTTSessionNotification, MQTTSessionTakeOverResult>(
                    169,
                    "MQTT_SESSION_TAKE_OVER",
                    null,
                    "false") {
                // Session take-over notifications are encoded for Java peers from version 20.
                @Override
                public Serialiser<MQTTSessionNotification> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 20
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MQTTSessionNotificationSerialiser.class);
                    }

                    return null;
                }

                // The take-over result has its own serialiser, gated exactly like the request.
                @Override
                public Serialiser<MQTTSessionTakeOverResult> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 20
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                MQTTSessionTakeOverResultSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Peer gateway client request.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> PEER_GATEWAY_CLIENT_REQUEST =
            new ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse>(
                    172,
                    "PEER_GATEWAY_CLIENT_REQUEST",
                    null,
                    "false") {
                // Gateway client requests use one serialiser from version 21 upward. The response
                // side has a newer variant, but the request side does not.
                @Override
                public Serialiser<GatewayClientRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 21
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                GatewayClientRequestSerialiser.class);
                    }

                    return null;
                }

                // The only method here with two version tiers. Tests run from newest to oldest: a
                // Java peer at version 25 matches the first branch and gets
                // Protocol24GatewayResponseSerialiser, one at 22 skips it and gets
                // GatewayResponseSerialiser, and one at 20 falls through to null. If the two tests
                // were swapped, the version 21 branch would catch every version from 24 up, and
                // the newer serialiser would never be returned.
                @Override
                public Serialiser<GatewayResponse> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 24
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                Protocol24GatewayResponseSerialiser.class);
                    }

                    // Only versions 21 to 23 reach this test, because Java peers at 24 and above
                    // have already returned.
                    if (protocolVersion >= 21
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                GatewayResponseSerialiser.class);
                    }

                    // Reached below version 21, or for any non-Java client whatever its version.
                    return null;
                }
            };

    /**
     * Register an internal session property event listener.
     * CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<SessionEventListenerRegistrationRequest, ErrorReportList> PEER_SESSION_EVENT_REGISTRATION =
            new ServiceDefinitionImpl<SessionEventListenerRegistrationRequest, ErrorReportList>(
                    192,
                    "PEER_SESSION_EVENT_REGISTRATION",
                    null,
                    "false") {
                // Registration requests use the Protocol28 request serialiser for Java peers from
                // version 28.
                @Override
                public Serialiser<SessionEventListenerRegistrationRequest> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 28
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                Protocol28SessionEventListenerRegistrationRequestSerialiser.class);
                    }

                    return null;
                }

                // Registration replies are an ErrorReportList, encoded from the same version 28.
                @Override
                public Serialiser<ErrorReportList> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 28
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                ErrorReportListSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * De-register an internal session property event listener.
     */
    @SuppressWarnings("deprecation")
    public static final ServiceDefinition<ConversationId, Void> PEER_SESSION_EVENT_DEREGISTRATION =
            new ServiceDefinitionImpl<ConversationId, Void>(
                    193,
                    "PEER_SESSION_EVENT_DEREGISTRATION",
                    null,
                    "false") {
                // Deregistration sends only a ConversationId. It has the same version 28 floor as
                // registration, so any peer that gets a registration serialiser also gets this
                // one.
                @Override
                public Serialiser<ConversationId> requestSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 28
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(
                                ConversationIdSerialiser.class);
                    }

                    return null;
                }

                // The Void reply gets NullSerialiser at version 28.
                @Override
                public Serialiser<Void> responseSerialiserFor(
                        final SerialisationContext serialisers,
                        final ClientType clientType,
                        final int protocolVersion) {
                    if (protocolVersion >= 28
                            && clientType == ClientType.JAVA) {
                        return serialisers.getInstance(NullSerialiser.class);
                    }

                    return null;
                }
            };

    /**
     * Partition event.
     */
    public static final OneWayServiceDefinition<PartitionEvent> PARTITION_EVENT =
            new PartitionEventDefinition();

    /**
     * Replication stream topic added.
     */
    public static final OneWayServiceDefinition<TopicSpecificationInfo> REPLICATION_STREAM_TOPIC_ADDED =
            new ReplicationStreamTopicAddedDefinition();

    /**
     * Replication stream topic removed.
     */
    public static final OneWayServiceDefinition<TopicRemoved> REPLICATION_STREAM_TOPIC_REMOVED =
            new ReplicationStreamTopicRemovedDefinition();

    /**
     * Replication stream topic added with value.
     */
    public static final OneWayServiceDefinition<TopicAddedWithValue> REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE =
            new ReplicationStreamTopicAddedWithValueDefinition();

    /**
     * Send Serialised Object.
     */
    public static final OneWayServiceDefinition<SerialisedObject> SEND_SERIALISED_OBJECT =
            new SendSerialisedObjectDefinition();

    /**
     * Remove Serialised Object.
     */
    public static final OneWayServiceDefinition<SerialisedKey> REMOVE_SERIALISED_OBJECT =
            new RemoveSerialisedObjectDefinition();

    /**
     * Peer session property event batch.
     */
    public static final OneWayServiceDefinition<SessionPropertiesEventBatch> PEER_SESSION_EVENT =
            new PeerSessionEventDefinition();

    static {
        // Runs once when the class is initialised. Java runs static initialisers in textual order,
        // so this block runs after every constant field above; if it were moved above those
        // fields, it would store nulls. The array has 195 slots, indexes 0 to 194, so the highest
        // ID here, 194, fits, and an ID of 195 or more would throw ArrayIndexOutOfBoundsException
        // during class initialisation. Slots that are never assigned, such as 0 or 100, stay null.
        BY_SERVICE_ID[96] = ServerServices.FORWARDING_COMMAND_SERVICE;
        // Each index written here equals the first constructor argument of the definition it
        // stores, as with 110 for OWNED_TOPICS_REMOVAL. Nothing in the code checks that the two
        // agree.
        BY_SERVICE_ID[110] = ServerServices.OWNED_TOPICS_REMOVAL;
        BY_SERVICE_ID[111] = ServerServices.OWNED_TOPIC_REMOVAL;
        BY_SERVICE_ID[150] = ServerServices.PEER_AUTHENTICATOR;
        BY_SERVICE_ID[152] = ServerServices.PEER_HANDLE_MISSING_TOPIC;
        BY_SERVICE_ID[153] = ServerServices.NOTIFY_TOPIC_REMOVAL_STATE_CHANGE;
        BY_SERVICE_ID[154] = ServerServices.QUERY_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[155] = ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE;
        BY_SERVICE_ID[156] = ServerServices.PEER_MESSAGING_SEND;
        BY_SERVICE_ID[160] = ServerServices.PEER_MESSAGING_SEND_FILTER;
        BY_SERVICE_ID[161] = ServerServices.PEER_MESSAGING_SEND_CLIENT;
        BY_SERVICE_ID[167] = ServerServices.FORWARD_MQTT_PUBLISH;
        BY_SERVICE_ID[169] = ServerServices.MQTT_SESSION_TAKE_OVER;
        BY_SERVICE_ID[172] = ServerServices.PEER_GATEWAY_CLIENT_REQUEST;
        BY_SERVICE_ID[192] = ServerServices.PEER_SESSION_EVENT_REGISTRATION;
        BY_SERVICE_ID[193] = ServerServices.PEER_SESSION_EVENT_DEREGISTRATION;
        // Entries do not have to be in ID order. The one-way definitions are stored after the
        // request-response ones, even though IDs such as 104 are lower than 110.
        BY_SERVICE_ID[104] = ServerServices.PARTITION_EVENT;
        BY_SERVICE_ID[107] =
                ServerServices.REPLICATION_STREAM_TOPIC_ADDED;
        BY_SERVICE_ID[108] =
                ServerServices.REPLICATION_STREAM_TOPIC_REMOVED;
        BY_SERVICE_ID[109] =
                ServerServices.REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE;
        BY_SERVICE_ID[134] =
                ServerServices.SEND_SERIALISED_OBJECT;
        BY_SERVICE_ID[140] =
                ServerServices.REMOVE_SERIALISED_OBJECT;
        // PEER_SESSION_EVENT at 194 takes the final slot, so any service ID above it needs a
        // longer array.
        BY_SERVICE_ID[194] = ServerServices.PEER_SESSION_EVENT;
    }

    /**
     * Private and empty, so the class only holds static definitions and cannot be instantiated
     * from outside.
     */
    private ServerServices() {
    }

    /**
     * One-way partition event definition. Like each nested definition below, it fixes Void as the
     * response type and overrides only requestSerialiserFor, leaving the response side to
     * ServiceDefinitionImpl.
     */
    private static final class PartitionEventDefinition
            extends ServiceDefinitionImpl<PartitionEvent, Void>
            implements OneWayServiceDefinition<PartitionEvent> {
        PartitionEventDefinition() {
            // Passes null as the fourth argument, where the request-response definitions pass the
            // string "false". The ID 104 here is the index the static block uses for this
            // definition.
            super(104, "PARTITION_EVENT", null, null);
        }

        /**
         * Partition events are encoded for Java peers from version 12.
         */
        @Override
        public Serialiser<PartitionEvent> requestSerialiserFor(
                final SerialisationContext serialisers,
                final ClientType clientType,
                final int protocolVersion) {
            if (protocolVersion >= 12
                    && clientType == ClientType.JAVA) {
                return serialisers.getInstance(
                        PartitionEventSerialiser.class);
            }

            return null;
        }
    }

    /**
     * One-way topic-added notification for the replication stream, carrying a
     * TopicSpecificationInfo.
     */
    private static final class ReplicationStreamTopicAddedDefinition
            extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
            implements OneWayServiceDefinition<TopicSpecificationInfo> {
        ReplicationStreamTopicAddedDefinition() {
            super(107, "REPLICATION_STREAM_TOPIC_ADDED", null, null);
        }

        /**
         * Uses the Protocol14 topic specification serialiser from version 14. Versions 12 and 13
         * get null, even though the removal counterpart, service 108, is available from 12.
         */
        @Override
        public Serialiser<TopicSpecificationInfo> requestSerialiserFor(
                final SerialisationContext serialisers,
                final ClientType clientType,
                final int protocolVersion) {
            if (protocolVersion >= 14
                    && clientType == ClientType.JAVA) {
                return serialisers.getInstance(
                        Protocol14TopicSpecificationInfoSerialiser.class);
            }

            return null;
        }
    }

    private static final class ReplicationStreamTopicRemovedDefinition
            extends ServiceDefinitionImpl<TopicRemoved, Void>
            implements OneWayServiceDefinition<TopicRemoved> {
        ReplicationStreamTopicRemovedDefinition() {
            super(108, "REPLICATION_STREAM_TOPIC_REMOVED", null, null);
        }

        /**
         * Topic removals on the replication stream are encoded for Java peers from version 12.
         */
        @Override
        public Serialiser<TopicRemoved> requestSerialiserFor(
                final SerialisationContext serialisers,
                final ClientType clientType,
                final int protocolVersion) {
            if (protocolVersion >= 12
                    && clientType == ClientType.JAVA) {
                return serialisers.getInstance(
                        TopicRemovedSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Topic-added event that also carries a value, defined as a separate one-way service at ID
     * 109.
     */
    private static final class ReplicationStreamTopicAddedWithValueDefinition
            extends ServiceDefinitionImpl<TopicAddedWithValue, Void>
            implements OneWayServiceDefinition<TopicAddedWithValue> {
        ReplicationStreamTopicAddedWithValueDefinition() {
            super(109, "REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE", null, null);
        }

        /**
         * Available only from version 29. A Java peer at version 28 gets topic additions through
         * service 107 but null here.
         */
        @Override
        public Serialiser<TopicAddedWithValue> requestSerialiserFor(
                final SerialisationContext serialisers,
                final ClientType clientType,
                final int protocolVersion) {
            if (protocolVersion >= 29
                    && clientType == ClientType.JAVA) {
                return serialisers.getInstance(
                        TopicAddedWithValueSerialiser.class);
            }

            return null;
        }
    }

    /**
     * Sends a SerialisedObject one way. Its removal partner, service 140, carries only a
     * SerialisedKey.
     */
    private static final class SendSerialisedObjectDefinition
            extends ServiceDefinitionImpl<SerialisedObject, Void>
            implements OneWayServiceDefinition<SerialisedObject> {
        SendSerialisedObjectDefinition() {
            super(134, "SEND_SERIALISED_OBJECT", null, null);
        }

        /**
         * Both serialised-object services become available at version 16.
         */
        @Override
        public Serialiser<SerialisedObject> requestSerialiserFor(
                final SerialisationContext serialisers,
                final ClientType clientType,
                final int protocolVersion) {
            if (protocolVersion >= 16
                    && clientType == ClientType.JAVA) {
                return serialisers.getInstance(
                        SerialisedObjectSerialiser.class);
            }

            return null;
        }
    }

    private static final class RemoveSerialisedObjectDefinition
            extends ServiceDefinitionImpl<SerialisedKey, Void>
            implements OneWayServiceDefinition<SerialisedKey> {
        RemoveSerialisedObjectDefinition() {
            super(140, "REMOVE_SERIALISED_OBJECT", null, null);
        }

        /**
         * Same version 16 floor as SEND_SERIALISED_OBJECT, so sending and removing become
         * available together.
         */
        @Override
        public Serialiser<SerialisedKey> requestSerialiserFor(
                final SerialisationContext serialisers,
                final ClientType clientType,
                final int protocolVersion) {
            if (protocolVersion >= 16
                    && clientType == ClientType.JAVA) {
                return serialisers.getInstance(
                        SerialisedKeySerialiser.class);
            }

            return null;
        }
    }

    /**
     * One-way batch of session property events at ID 194, next to the registration and
     * deregistration services at 192 and 193, which share its version 28 floor.
     */
    private static final class PeerSessionEventDefinition
            extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
            implements OneWayServiceDefinition<SessionPropertiesEventBatch> {
        PeerSessionEventDefinition() {
            super(194, "PEER_SESSION_EVENT", null, null);
        }

        @Override
        public Serialiser<SessionPropertiesEventBatch> requestSerialiserFor(
                final SerialisationContext serialisers,
                final ClientType clientType,
                final int protocolVersion) {
            // From version 28, the batch is encoded with
            // Protocol16SessionPropertiesEventBatchSerialiser. Earlier versions and non-Java
            // clients get null.
            if (protocolVersion >= 28
                    && clientType == ClientType.JAVA) {
                return serialisers.getInstance(
                        Protocol16SessionPropertiesEventBatchSerialiser.class);
            }

            return null;
        }
    }
}
