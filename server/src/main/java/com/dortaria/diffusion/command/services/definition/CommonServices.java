package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.UnsubscribeAllRequest;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequest;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.servers.CheckRemoteServerRequest;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The services that clients and servers share. Each finds the serialisers of its value types in
 * the serialisation context (see {@link ServiceDefinitionImpl}). The IDs leave free those of
 * {@link ServerServices}.
 */
public final class CommonServices {

    /**
     * The acquire session lock service: SessionLockRequest answered by SessionLockAcquisition.
     */
    public static final ServiceDefinition<SessionLockRequest, SessionLockAcquisition> ACQUIRE_SESSION_LOCK =
        new ServiceDefinitionImpl<>(0, "ACQUIRE_SESSION_LOCK", null, SessionLockRequest.class, SessionLockAcquisition.class);
    /**
     * The add and set topic service: AddAndSetTopicRequest answered by TopicControl.AddTopicResult.
     */
    public static final ServiceDefinition<AddAndSetTopicRequest, TopicControl.AddTopicResult> ADD_AND_SET_TOPIC =
        new ServiceDefinitionImpl<>(1, "ADD_AND_SET_TOPIC", null, AddAndSetTopicRequest.class, TopicControl.AddTopicResult.class);
    /**
     * The apply json patch service: ApplyJSONPatchRequest answered by Integer.
     */
    public static final ServiceDefinition<ApplyJSONPatchRequest, Integer> APPLY_JSON_PATCH =
        new ServiceDefinitionImpl<>(2, "APPLY_JSON_PATCH", null, ApplyJSONPatchRequest.class, Integer.class);
    /**
     * The authenticator service: AuthenticatorRequest answered by AuthenticatorResponse.
     */
    public static final ServiceDefinition<AuthenticatorRequest, AuthenticatorResponse> AUTHENTICATOR =
        new ServiceDefinitionImpl<>(3, "AUTHENTICATOR", null, AuthenticatorRequest.class, AuthenticatorResponse.class);
    /**
     * The authenticator deregistration service: AuthenticatorRegistrationParameters answered by Void.
     */
    public static final ServiceDefinition<AuthenticatorRegistrationParameters, Void> AUTHENTICATOR_DEREGISTRATION =
        new ServiceDefinitionImpl<>(4, "AUTHENTICATOR_DEREGISTRATION", null, ControlRegistrationParameters.class, Void.class);
    /**
     * The authenticator registration service: ControlRegistrationRequest<AuthenticatorRegistrationParameters> answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationRequest<AuthenticatorRegistrationParameters>, Void> AUTHENTICATOR_REGISTRATION =
        new ServiceDefinitionImpl<>(5, "AUTHENTICATOR_REGISTRATION", null, ControlRegistrationRequest.class, Void.class);
    /**
     * The cancel acquire session lock service: SessionLockRequestCancellation answered by Void.
     */
    public static final ServiceDefinition<SessionLockRequestCancellation, Void> CANCEL_ACQUIRE_SESSION_LOCK =
        new ServiceDefinitionImpl<>(6, "CANCEL_ACQUIRE_SESSION_LOCK", null, SessionLockRequestCancellation.class, Void.class);
    /**
     * The change authorisation roles service: ChangeAuthorisationRolesRequest answered by Void.
     */
    public static final ServiceDefinition<ChangeAuthorisationRolesRequest, Void> CHANGE_AUTHORISATION_ROLES =
        new ServiceDefinitionImpl<>(7, "CHANGE_AUTHORISATION_ROLES", null, ChangeAuthorisationRolesRequest.class, Void.class);
    /**
     * The change authorisation roles filter service: ChangeAuthorisationRolesFilterRequest answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> CHANGE_AUTHORISATION_ROLES_FILTER =
        new ServiceDefinitionImpl<>(8, "CHANGE_AUTHORISATION_ROLES_FILTER", null, ChangeAuthorisationRolesFilterRequest.class, CountOrParserErrors.class);
    /**
     * The change principal service: ChangePrincipalRequest answered by Boolean.
     */
    public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL =
        new ServiceDefinitionImpl<>(9, "CHANGE_PRINCIPAL", null, ChangePrincipalRequest.class, Boolean.class);
    /**
     * The check remote server service: CheckRemoteServerRequest answered by RemoteServers.CheckRemoteServerResult.
     */
    public static final ServiceDefinition<CheckRemoteServerRequest, RemoteServers.CheckRemoteServerResult> CHECK_REMOTE_SERVER =
        new ServiceDefinitionImpl<>(10, "CHECK_REMOTE_SERVER", null, CheckRemoteServerRequest.class, RemoteServers.CheckRemoteServerResult.class);
    /**
     * The check update stream service: UpdateStreamId answered by Void.
     */
    public static final ServiceDefinition<UpdateStreamId, Void> CHECK_UPDATE_STREAM =
        new ServiceDefinitionImpl<>(11, "CHECK_UPDATE_STREAM", null, UpdateStreamId.class, Void.class);
    /**
     * The close client service: CloseClientRequest answered by Void.
     */
    public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
        new ServiceDefinitionImpl<>(12, "CLOSE_CLIENT", null, CloseClientRequest.class, Void.class);
    /**
     * The close client filter service: String answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<String, CountOrParserErrors> CLOSE_CLIENT_FILTER =
        new ServiceDefinitionImpl<>(13, "CLOSE_CLIENT_FILTER", null, String.class, CountOrParserErrors.class);
    /**
     * The create remote server service: RemoteServerDefinition answered by CreateRemoteServerResult.
     */
    public static final ServiceDefinition<RemoteServerDefinition, CreateRemoteServerResult> CREATE_REMOTE_SERVER =
        new ServiceDefinitionImpl<>(14, "CREATE_REMOTE_SERVER", null, RemoteServerDefinition.class, CreateRemoteServerResult.class);
    /**
     * The create topic view service: NamedTopicViewSpecification answered by CreateTopicViewResult.
     */
    public static final ServiceDefinition<NamedTopicViewSpecification, CreateTopicViewResult> CREATE_TOPIC_VIEW =
        new ServiceDefinitionImpl<>(15, "CREATE_TOPIC_VIEW", null, NamedTopicViewSpecification.class, CreateTopicViewResult.class);
    /**
     * The create update stream service: CreateUpdateStreamRequest answered by CreateUpdateStreamResponse.
     */
    public static final ServiceDefinition<CreateUpdateStreamRequest, CreateUpdateStreamResponse> CREATE_UPDATE_STREAM =
        new ServiceDefinitionImpl<>(16, "CREATE_UPDATE_STREAM", null, CreateUpdateStreamRequest.class, CreateUpdateStreamResponse.class);
    /**
     * The create update stream and set service: CreateUpdateStreamAndSetRequest answered by CreateUpdateStreamResponse.
     */
    public static final ServiceDefinition<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> CREATE_UPDATE_STREAM_AND_SET =
        new ServiceDefinitionImpl<>(17, "CREATE_UPDATE_STREAM_AND_SET", null, CreateUpdateStreamAndSetRequest.class, CreateUpdateStreamResponse.class);
    /**
     * The fetch jmx values service: JmxFetchRequest answered by JmxFetchResponse.
     */
    public static final ServiceDefinition<JmxFetchRequest, JmxFetchResponse> FETCH_JMX_VALUES =
        new ServiceDefinitionImpl<>(18, "FETCH_JMX_VALUES", null, JmxFetchRequest.class, JmxFetchResponse.class);
    /**
     * The fetch log entries service: LogEntriesRequest answered by LogEntriesResponse.
     */
    public static final ServiceDefinition<LogEntriesRequest, LogEntriesResponse> FETCH_LOG_ENTRIES =
        new ServiceDefinitionImpl<>(19, "FETCH_LOG_ENTRIES", null, LogEntriesRequest.class, LogEntriesResponse.class);
    /**
     * The fetch query service: FetchQuery answered by FetchQueryResult.
     */
    public static final ServiceDefinition<FetchQuery, FetchQueryResult> FETCH_QUERY =
        new ServiceDefinitionImpl<>(20, "FETCH_QUERY", null, FetchQuery.class, FetchQueryResult.class);
    /**
     * The filter response service: FilterResponse sent without a response.
     */
    public static final OneWayServiceDefinition<FilterResponse> FILTER_RESPONSE =
        new OneWay<>(21, "FILTER_RESPONSE", FilterResponse.class);
    /**
     * The filter subscribe service: SubscriptionByFilterRequest answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors> FILTER_SUBSCRIBE =
        new ServiceDefinitionImpl<>(22, "FILTER_SUBSCRIBE", null, SubscriptionByFilterRequest.class, CountOrParserErrors.class);
    /**
     * The filter unsubscribe service: SubscriptionByFilterRequest answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors> FILTER_UNSUBSCRIBE =
        new ServiceDefinitionImpl<>(23, "FILTER_UNSUBSCRIBE", null, SubscriptionByFilterRequest.class, CountOrParserErrors.class);
    /**
     * The gateway client request service: GatewayClientRequest answered by GatewayResponse.
     */
    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> GATEWAY_CLIENT_REQUEST =
        new ServiceDefinitionImpl<>(24, "GATEWAY_CLIENT_REQUEST", null, GatewayClientRequest.class, GatewayResponse.class);
    /**
     * The gateway registration service: GatewayClient answered by GatewayRegistrationResponse.
     */
    public static final ServiceDefinition<GatewayClient, GatewayRegistrationResponse> GATEWAY_REGISTRATION =
        new ServiceDefinitionImpl<>(25, "GATEWAY_REGISTRATION", null, GatewayClient.class, GatewayRegistrationResponse.class);
    /**
     * The gateway request service: GatewayRequest answered by GatewayResponse.
     */
    public static final ServiceDefinition<GatewayRequest, GatewayResponse> GATEWAY_REQUEST =
        new ServiceDefinitionImpl<>(26, "GATEWAY_REQUEST", null, GatewayRequest.class, GatewayResponse.class);
    /**
     * The gateway save configuration service: GatewayClient answered by Void.
     */
    public static final ServiceDefinition<GatewayClient, Void> GATEWAY_SAVE_CONFIGURATION =
        new ServiceDefinitionImpl<>(27, "GATEWAY_SAVE_CONFIGURATION", null, GatewayClient.class, Void.class);
    /**
     * The gateway validation service: GatewayValidationRequest answered by Gateway.GatewayValidationResponse.
     */
    public static final ServiceDefinition<GatewayValidationRequest, Gateway.GatewayValidationResponse> GATEWAY_VALIDATION =
        new ServiceDefinitionImpl<>(28, "GATEWAY_VALIDATION", null, GatewayValidationRequest.class, Gateway.GatewayValidationResponse.class);
    /**
     * The get branch mapping table service: String answered by SessionTrees.BranchMappingTable.
     */
    public static final ServiceDefinition<String, SessionTrees.BranchMappingTable> GET_BRANCH_MAPPING_TABLE =
        new ServiceDefinitionImpl<>(29, "GET_BRANCH_MAPPING_TABLE", null, String.class, SessionTrees.BranchMappingTable.class);
    /**
     * The get gateway clients service: Void answered by GatewayClientList.
     */
    public static final ServiceDefinition<Void, GatewayClientList> GET_GATEWAY_CLIENTS =
        new ServiceDefinitionImpl<>(30, "GET_GATEWAY_CLIENTS", null, Void.class, GatewayClientList.class);
    /**
     * The get gateway client detail list service: GatewayClientDetailListRequest answered by GatewayClientDetailList.
     */
    public static final ServiceDefinition<GatewayClientDetailListRequest, GatewayClientDetailList> GET_GATEWAY_CLIENT_DETAIL_LIST =
        new ServiceDefinitionImpl<>(31, "GET_GATEWAY_CLIENT_DETAIL_LIST", null, GatewayClientDetailListRequest.class, GatewayClientDetailList.class);
    /**
     * The get measured entity class metrics service: MeasuredEntityClassMetricsRequest answered by MeasuredEntityClassMetrics.
     */
    public static final ServiceDefinition<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> GET_MEASURED_ENTITY_CLASS_METRICS =
        new ServiceDefinitionImpl<>(32, "GET_MEASURED_ENTITY_CLASS_METRICS", null, MeasuredEntityClassMetricsRequest.class, MeasuredEntityClassMetrics.class);
    /**
     * The get metrics service: SerializableMetricsRequest answered by MetricsResultImpl.
     */
    public static final ServiceDefinition<SerializableMetricsRequest, MetricsResultImpl> GET_METRICS =
        new ServiceDefinitionImpl<>(33, "GET_METRICS", null, SerializableMetricsRequest.class, MetricsResultImpl.class);
    /**
     * The get own session properties service: Void answered by GetSessionPropertiesResult.
     */
    public static final ServiceDefinition<Void, GetSessionPropertiesResult> GET_OWN_SESSION_PROPERTIES =
        new ServiceDefinitionImpl<>(34, "GET_OWN_SESSION_PROPERTIES", null, Void.class, GetSessionPropertiesResult.class);
    /**
     * The get security service: Void answered by SecurityControl.SecurityConfiguration.
     */
    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY =
        new ServiceDefinitionImpl<>(35, "GET_SECURITY", null, Void.class, SecurityControl.SecurityConfiguration.class);
    /**
     * The get selectors service: GetSelectorsRequest answered by GetSelectorsResult.
     */
    public static final ServiceDefinition<GetSelectorsRequest, GetSelectorsResult> GET_SELECTORS =
        new ServiceDefinitionImpl<>(36, "GET_SELECTORS", null, GetSelectorsRequest.class, GetSelectorsResult.class);
    /**
     * The get server metrics service: Void answered by ServerMetrics.
     */
    public static final ServiceDefinition<Void, ServerMetrics> GET_SERVER_METRICS =
        new ServiceDefinitionImpl<>(37, "GET_SERVER_METRICS", null, Void.class, ServerMetrics.class);
    /**
     * The get session lock service: String answered by GetSessionLockResult.
     */
    public static final ServiceDefinition<String, GetSessionLockResult> GET_SESSION_LOCK =
        new ServiceDefinitionImpl<>(38, "GET_SESSION_LOCK", null, String.class, GetSessionLockResult.class);
    /**
     * The get session locks service: Void answered by GetSessionLocksResult.
     */
    public static final ServiceDefinition<Void, GetSessionLocksResult> GET_SESSION_LOCKS =
        new ServiceDefinitionImpl<>(39, "GET_SESSION_LOCKS", null, Void.class, GetSessionLocksResult.class);
    /**
     * The get session properties service: GetSessionPropertiesRequest answered by GetSessionPropertiesResult.
     */
    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult> GET_SESSION_PROPERTIES =
        new ServiceDefinitionImpl<>(40, "GET_SESSION_PROPERTIES", null, GetSessionPropertiesRequest.class, GetSessionPropertiesResult.class);
    /**
     * The get session tree branches with mappings service: Void answered by SessionTreeBranchList.
     */
    public static final ServiceDefinition<Void, SessionTreeBranchList> GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS =
        new ServiceDefinitionImpl<>(41, "GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS", null, Void.class, SessionTreeBranchList.class);
    /**
     * The get system authentication service: Void answered by SystemAuthenticationControl.SystemAuthenticationConfiguration.
     */
    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> GET_SYSTEM_AUTHENTICATION =
        new ServiceDefinitionImpl<>(42, "GET_SYSTEM_AUTHENTICATION", null, Void.class, SystemAuthenticationControl.SystemAuthenticationConfiguration.class);
    /**
     * The get topic view service: String answered by GetTopicViewResult.
     */
    public static final ServiceDefinition<String, GetTopicViewResult> GET_TOPIC_VIEW =
        new ServiceDefinitionImpl<>(43, "GET_TOPIC_VIEW", null, String.class, GetTopicViewResult.class);
    /**
     * The list global permissions service: Void answered by GlobalPermissionsSet.
     */
    public static final ServiceDefinition<Void, GlobalPermissionsSet> LIST_GLOBAL_PERMISSIONS =
        new ServiceDefinitionImpl<>(44, "LIST_GLOBAL_PERMISSIONS", null, Void.class, GlobalPermissionsSet.class);
    /**
     * The list metric alerts service: Void answered by ListMetricAlertsResult.
     */
    public static final ServiceDefinition<Void, ListMetricAlertsResult> LIST_METRIC_ALERTS =
        new ServiceDefinitionImpl<>(45, "LIST_METRIC_ALERTS", null, Void.class, ListMetricAlertsResult.class);
    /**
     * The list path permissions service: String answered by PathPermissionsSet.
     */
    public static final ServiceDefinition<String, PathPermissionsSet> LIST_PATH_PERMISSIONS =
        new ServiceDefinitionImpl<>(46, "LIST_PATH_PERMISSIONS", null, String.class, PathPermissionsSet.class);
    /**
     * The list remote servers service: Void answered by ListRemoteServersResult.
     */
    public static final ServiceDefinition<Void, ListRemoteServersResult> LIST_REMOTE_SERVERS =
        new ServiceDefinitionImpl<>(47, "LIST_REMOTE_SERVERS", null, Void.class, ListRemoteServersResult.class);
    /**
     * The list session metric collectors service: Void answered by SessionMetricCollectorList.
     */
    public static final ServiceDefinition<Void, SessionMetricCollectorList> LIST_SESSION_METRIC_COLLECTORS =
        new ServiceDefinitionImpl<>(48, "LIST_SESSION_METRIC_COLLECTORS", null, Void.class, SessionMetricCollectorList.class);
    /**
     * The list topic metric collectors service: Void answered by TopicMetricCollectorList.
     */
    public static final ServiceDefinition<Void, TopicMetricCollectorList> LIST_TOPIC_METRIC_COLLECTORS =
        new ServiceDefinitionImpl<>(49, "LIST_TOPIC_METRIC_COLLECTORS", null, Void.class, TopicMetricCollectorList.class);
    /**
     * The list topic views service: Void answered by ListTopicViewsResult.
     */
    public static final ServiceDefinition<Void, ListTopicViewsResult> LIST_TOPIC_VIEWS =
        new ServiceDefinitionImpl<>(50, "LIST_TOPIC_VIEWS", null, Void.class, ListTopicViewsResult.class);
    /**
     * The message receiver control deregistration service: ControlRegistrationParameters answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationParameters, Void> MESSAGE_RECEIVER_CONTROL_DEREGISTRATION =
        new ServiceDefinitionImpl<>(51, "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION", null, ControlRegistrationParameters.class, Void.class);
    /**
     * The message receiver control registration service: ControlRegistrationRequest<ControlRegistrationParameters> answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationRequest<ControlRegistrationParameters>, Void> MESSAGE_RECEIVER_CONTROL_REGISTRATION =
        new ServiceDefinitionImpl<>(52, "MESSAGE_RECEIVER_CONTROL_REGISTRATION", null, ControlRegistrationRequest.class, Void.class);
    /**
     * The messaging filter sender service: MessagingClientFilterSendRequest answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<MessagingClientFilterSendRequest, CountOrParserErrors> MESSAGING_FILTER_SENDER =
        new ServiceDefinitionImpl<>(53, "MESSAGING_FILTER_SENDER", null, MessagingClientFilterSendRequest.class, CountOrParserErrors.class);
    /**
     * The messaging receiver client service: MessagingClientForwardSendRequest answered by MessagingResponse.
     */
    public static final ServiceDefinition<MessagingClientForwardSendRequest, MessagingResponse> MESSAGING_RECEIVER_CLIENT =
        new ServiceDefinitionImpl<>(54, "MESSAGING_RECEIVER_CLIENT", null, MessagingClientForwardSendRequest.class, MessagingResponse.class);
    /**
     * The messaging receiver control deregistration service: ControlRegistrationParameters answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationParameters, Void> MESSAGING_RECEIVER_CONTROL_DEREGISTRATION =
        new ServiceDefinitionImpl<>(55, "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION", null, ControlRegistrationParameters.class, Void.class);
    /**
     * The messaging receiver control registration service: ControlRegistrationRequest<ControlRegistrationParameters> answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationRequest<ControlRegistrationParameters>, Void> MESSAGING_RECEIVER_CONTROL_REGISTRATION =
        new ServiceDefinitionImpl<>(56, "MESSAGING_RECEIVER_CONTROL_REGISTRATION", null, ControlRegistrationRequest.class, Void.class);
    /**
     * The messaging receiver server service: MessagingClientSendRequest answered by MessagingResponse.
     */
    public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> MESSAGING_RECEIVER_SERVER =
        new ServiceDefinitionImpl<>(57, "MESSAGING_RECEIVER_SERVER", null, MessagingClientSendRequest.class, MessagingResponse.class);
    /**
     * The messaging send service: MessagingSendRequest answered by MessagingResponse.
     */
    public static final ServiceDefinition<MessagingSendRequest, MessagingResponse> MESSAGING_SEND =
        new ServiceDefinitionImpl<>(58, "MESSAGING_SEND", null, MessagingSendRequest.class, MessagingResponse.class);
    /**
     * The missing topic service: MissingTopicRequest answered by Boolean.
     */
    public static final ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC =
        new ServiceDefinitionImpl<>(59, "MISSING_TOPIC", null, MissingTopicRequest.class, Boolean.class);
    /**
     * The missing topic propagator service: MissingTopicEvent answered by Void.
     */
    public static final ServiceDefinition<MissingTopicEvent, Void> MISSING_TOPIC_PROPAGATOR =
        new ServiceDefinitionImpl<>(60, "MISSING_TOPIC_PROPAGATOR", null, MissingTopicEvent.class, Void.class);
    /**
     * The notify subscription service: TopicSpecificationInfo sent without a response.
     */
    public static final OneWayServiceDefinition<TopicSpecificationInfo> NOTIFY_SUBSCRIPTION =
        new OneWay<>(61, "NOTIFY_SUBSCRIPTION", TopicSpecificationInfo.class);
    /**
     * The notify unsubscription service: UnsubscriptionNotification sent without a response.
     */
    public static final OneWayServiceDefinition<UnsubscriptionNotification> NOTIFY_UNSUBSCRIPTION =
        new OneWay<>(62, "NOTIFY_UNSUBSCRIPTION", UnsubscriptionNotification.class);
    /**
     * The put branch mapping table service: SessionTrees.BranchMappingTable answered by Void.
     */
    public static final ServiceDefinition<SessionTrees.BranchMappingTable, Void> PUT_BRANCH_MAPPING_TABLE =
        new ServiceDefinitionImpl<>(63, "PUT_BRANCH_MAPPING_TABLE", null, SessionTrees.BranchMappingTable.class, Void.class);
    /**
     * The put session metric collector service: Metrics.SessionMetricCollector answered by ErrorReportList.
     */
    public static final ServiceDefinition<Metrics.SessionMetricCollector, ErrorReportList> PUT_SESSION_METRIC_COLLECTOR =
        new ServiceDefinitionImpl<>(64, "PUT_SESSION_METRIC_COLLECTOR", null, Metrics.SessionMetricCollector.class, ErrorReportList.class);
    /**
     * The put topic metric collector service: Metrics.TopicMetricCollector answered by Void.
     */
    public static final ServiceDefinition<Metrics.TopicMetricCollector, Void> PUT_TOPIC_METRIC_COLLECTOR =
        new ServiceDefinitionImpl<>(65, "PUT_TOPIC_METRIC_COLLECTOR", null, Metrics.TopicMetricCollector.class, Void.class);
    /**
     * The queue event handler service: QueueEventRequest answered by Void.
     */
    public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER =
        new ServiceDefinitionImpl<>(66, "QUEUE_EVENT_HANDLER", null, QueueEventRequest.class, Void.class);
    /**
     * The range query service: RangeQueryRequest answered by RangeQueryResult.
     */
    public static final ServiceDefinition<RangeQueryRequest, RangeQueryResult> RANGE_QUERY =
        new ServiceDefinitionImpl<>(67, "RANGE_QUERY", null, RangeQueryRequest.class, RangeQueryResult.class);
    /**
     * The register gateway client service: GatewayClientKey answered by Void.
     */
    public static final ServiceDefinition<GatewayClientKey, Void> REGISTER_GATEWAY_CLIENT =
        new ServiceDefinitionImpl<>(68, "REGISTER_GATEWAY_CLIENT", null, GatewayClientKey.class, Void.class);
    /**
     * The release session lock service: SessionLockAcquisition answered by Boolean.
     */
    public static final ServiceDefinition<SessionLockAcquisition, Boolean> RELEASE_SESSION_LOCK =
        new ServiceDefinitionImpl<>(69, "RELEASE_SESSION_LOCK", null, SessionLockAcquisition.class, Boolean.class);
    /**
     * The remove gateway client service: GatewayClientKey answered by Void.
     */
    public static final ServiceDefinition<GatewayClientKey, Void> REMOVE_GATEWAY_CLIENT =
        new ServiceDefinitionImpl<>(70, "REMOVE_GATEWAY_CLIENT", null, GatewayClientKey.class, Void.class);
    /**
     * The remove metric alert service: String answered by Void.
     */
    public static final ServiceDefinition<String, Void> REMOVE_METRIC_ALERT =
        new ServiceDefinitionImpl<>(71, "REMOVE_METRIC_ALERT", null, String.class, Void.class);
    /**
     * The remove remote server service: String answered by Void.
     */
    public static final ServiceDefinition<String, Void> REMOVE_REMOTE_SERVER =
        new ServiceDefinitionImpl<>(72, "REMOVE_REMOTE_SERVER", null, String.class, Void.class);
    /**
     * The remove session metric collector service: String answered by Void.
     */
    public static final ServiceDefinition<String, Void> REMOVE_SESSION_METRIC_COLLECTOR =
        new ServiceDefinitionImpl<>(73, "REMOVE_SESSION_METRIC_COLLECTOR", null, String.class, Void.class);
    /**
     * The remove topic metric collector service: String answered by Void.
     */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_METRIC_COLLECTOR =
        new ServiceDefinitionImpl<>(74, "REMOVE_TOPIC_METRIC_COLLECTOR", null, String.class, Void.class);
    /**
     * The remove topic view service: String answered by Void.
     */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_VIEW =
        new ServiceDefinitionImpl<>(75, "REMOVE_TOPIC_VIEW", null, String.class, Void.class);
    /**
     * The replace licence service: IBytes answered by ReplaceLicenceResponse.
     */
    public static final ServiceDefinition<IBytes, ReplaceLicenceResponse> REPLACE_LICENCE =
        new ServiceDefinitionImpl<>(76, "REPLACE_LICENCE", null, IBytes.class, ReplaceLicenceResponse.class);
    /**
     * The revoke authentication service: RevokeAuthenticationRequest answered by Void.
     */
    public static final ServiceDefinition<RevokeAuthenticationRequest, Void> REVOKE_AUTHENTICATION =
        new ServiceDefinitionImpl<>(77, "REVOKE_AUTHENTICATION", null, RevokeAuthenticationRequest.class, Void.class);
    /**
     * The re authenticate service: ReauthenticateRequest answered by Boolean.
     */
    public static final ServiceDefinition<ReauthenticateRequest, Boolean> RE_AUTHENTICATE =
        new ServiceDefinitionImpl<>(78, "RE_AUTHENTICATE", null, ReauthenticateRequest.class, Boolean.class);
    /**
     * The secondary acceptor registration service: SecondaryAcceptorRegistration answered by Void.
     */
    public static final ServiceDefinition<SecondaryAcceptorRegistration, Void> SECONDARY_ACCEPTOR_REGISTRATION =
        new ServiceDefinitionImpl<>(79, "SECONDARY_ACCEPTOR_REGISTRATION", null, SecondaryAcceptorRegistration.class, Void.class);
    /**
     * The server control deregistration service: ControlRegistrationParameters answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
        new ServiceDefinitionImpl<>(80, "SERVER_CONTROL_DEREGISTRATION", null, ControlRegistrationParameters.class, Void.class);
    /**
     * The server control registration service: ControlRegistrationRequest<ControlRegistrationParameters> answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationRequest<ControlRegistrationParameters>, Void> SERVER_CONTROL_REGISTRATION =
        new ServiceDefinitionImpl<>(81, "SERVER_CONTROL_REGISTRATION", null, ControlRegistrationRequest.class, Void.class);
    /**
     * The session event deregistration service: ConversationId answered by Void.
     */
    public static final ServiceDefinition<ConversationId, Void> SESSION_EVENT_DEREGISTRATION =
        new ServiceDefinitionImpl<>(82, "SESSION_EVENT_DEREGISTRATION", null, ConversationId.class, Void.class);
    /**
     * The session event registration service: SessionEventListenerRegistrationRequest answered by ErrorReportList.
     */
    public static final ServiceDefinition<SessionEventListenerRegistrationRequest, ErrorReportList> SESSION_EVENT_REGISTRATION =
        new ServiceDefinitionImpl<>(83, "SESSION_EVENT_REGISTRATION", null, SessionEventListenerRegistrationRequest.class, ErrorReportList.class);
    /**
     * The session fetch service: SessionFetchQuery answered by SessionFetchQueryResult.
     */
    public static final ServiceDefinition<SessionFetchQuery, SessionFetchQueryResult> SESSION_FETCH =
        new ServiceDefinitionImpl<>(84, "SESSION_FETCH", null, SessionFetchQuery.class, SessionFetchQueryResult.class);
    /**
     * The session properties event service: SessionPropertiesEvent sent without a response.
     */
    public static final OneWayServiceDefinition<SessionPropertiesEvent> SESSION_PROPERTIES_EVENT =
        new OneWay<>(85, "SESSION_PROPERTIES_EVENT", SessionPropertiesEvent.class);
    /**
     * The session properties event 2 service: SessionPropertiesEventBatch sent without a response.
     */
    public static final OneWayServiceDefinition<SessionPropertiesEventBatch> SESSION_PROPERTIES_EVENT_2 =
        new OneWay<>(86, "SESSION_PROPERTIES_EVENT_2", SessionPropertiesEventBatch.class);
    /**
     * The session properties registration service: SessionPropertiesListenerRegistrationRequest answered by Void.
     */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION =
        new ServiceDefinitionImpl<>(87, "SESSION_PROPERTIES_REGISTRATION", null, SessionPropertiesListenerRegistrationRequest.class, Void.class);
    /**
     * The session properties registration 2 service: SessionPropertiesListenerRegistrationRequest answered by Void.
     */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION_2 =
        new ServiceDefinitionImpl<>(88, "SESSION_PROPERTIES_REGISTRATION_2", null, SessionPropertiesListenerRegistrationRequest.class, Void.class);
    /**
     * The set client conflation service: SetClientQueueConflationRequest answered by Void.
     */
    public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
        new ServiceDefinitionImpl<>(89, "SET_CLIENT_CONFLATION", null, SetClientQueueConflationRequest.class, Void.class);
    /**
     * The set client conflation filter service: SetClientQueueConflationFilterRequest answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<SetClientQueueConflationFilterRequest, CountOrParserErrors> SET_CLIENT_CONFLATION_FILTER =
        new ServiceDefinitionImpl<>(90, "SET_CLIENT_CONFLATION_FILTER", null, SetClientQueueConflationFilterRequest.class, CountOrParserErrors.class);
    /**
     * The set metric alert service: SetMetricAlertRequest answered by SetMetricAlertResult.
     */
    public static final ServiceDefinition<SetMetricAlertRequest, SetMetricAlertResult> SET_METRIC_ALERT =
        new ServiceDefinitionImpl<>(91, "SET_METRIC_ALERT", null, SetMetricAlertRequest.class, SetMetricAlertResult.class);
    /**
     * The set session properties service: SetSessionPropertiesRequest answered by SetSessionPropertiesResult.
     */
    public static final ServiceDefinition<SetSessionPropertiesRequest, SetSessionPropertiesResult> SET_SESSION_PROPERTIES =
        new ServiceDefinitionImpl<>(92, "SET_SESSION_PROPERTIES", null, SetSessionPropertiesRequest.class, SetSessionPropertiesResult.class);
    /**
     * The set session properties filter service: SetSessionPropertiesFilterRequest answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<SetSessionPropertiesFilterRequest, CountOrParserErrors> SET_SESSION_PROPERTIES_FILTER =
        new ServiceDefinitionImpl<>(93, "SET_SESSION_PROPERTIES_FILTER", null, SetSessionPropertiesFilterRequest.class, CountOrParserErrors.class);
    /**
     * The set topic service: SetTopicRequest answered by Void.
     */
    public static final ServiceDefinition<SetTopicRequest, Void> SET_TOPIC =
        new ServiceDefinitionImpl<>(94, "SET_TOPIC", null, SetTopicRequest.class, Void.class);
    /**
     * The set topic details level service: SetTopicDetailsLevelRequest answered by Void.
     */
    public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void> SET_TOPIC_DETAILS_LEVEL =
        new ServiceDefinitionImpl<>(95, "SET_TOPIC_DETAILS_LEVEL", null, SetTopicDetailsLevelRequest.class, Void.class);
    /**
     * The stream add and set topic service: AddAndSetTopicRequest answered by UpdateStreamAddTopicResponse.
     */
    public static final ServiceDefinition<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> STREAM_ADD_AND_SET_TOPIC =
        new ServiceDefinitionImpl<>(97, "STREAM_ADD_AND_SET_TOPIC", null, AddAndSetTopicRequest.class, UpdateStreamAddTopicResponse.class);
    /**
     * The stream add topic service: UpdateStreamAddTopicRequest answered by UpdateStreamAddTopicResponse.
     */
    public static final ServiceDefinition<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> STREAM_ADD_TOPIC =
        new ServiceDefinitionImpl<>(98, "STREAM_ADD_TOPIC", null, UpdateStreamAddTopicRequest.class, UpdateStreamAddTopicResponse.class);
    /**
     * The stream apply delta service: UpdateStreamRequest answered by Void.
     */
    public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_APPLY_DELTA =
        new ServiceDefinitionImpl<>(99, "STREAM_APPLY_DELTA", null, UpdateStreamRequest.class, Void.class);
    /**
     * The stream set topic service: UpdateStreamRequest answered by Void.
     */
    public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_SET_TOPIC =
        new ServiceDefinitionImpl<>(100, "STREAM_SET_TOPIC", null, UpdateStreamRequest.class, Void.class);
    /**
     * The subscribe service: TopicSelectionRequest answered by Void.
     */
    public static final ServiceDefinition<TopicSelectionRequest, Void> SUBSCRIBE =
        new ServiceDefinitionImpl<>(101, "SUBSCRIBE", null, TopicSelectionRequest.class, Void.class);
    /**
     * The subscribe control service: SubscriptionRequest answered by Void.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL =
        new ServiceDefinitionImpl<>(102, "SUBSCRIBE_CONTROL", null, SubscriptionRequest.class, Void.class);
    /**
     * The system ping service: PingRequest answered by PingResponse.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING =
        new ServiceDefinitionImpl<>(103, "SYSTEM_PING", null, PingRequest.class, PingResponse.class);
    /**
     * The time series append service: TimeSeriesAppendRequest answered by TimeSeries.EventMetadata.
     */
    public static final ServiceDefinition<TimeSeriesAppendRequest, TimeSeries.EventMetadata> TIME_SERIES_APPEND =
        new ServiceDefinitionImpl<>(105, "TIME_SERIES_APPEND", null, TimeSeriesAppendRequest.class, TimeSeries.EventMetadata.class);
    /**
     * The time series edit service: TimeSeriesEditRequest answered by TimeSeries.EventMetadata.
     */
    public static final ServiceDefinition<TimeSeriesEditRequest, TimeSeries.EventMetadata> TIME_SERIES_EDIT =
        new ServiceDefinitionImpl<>(106, "TIME_SERIES_EDIT", null, TimeSeriesEditRequest.class, TimeSeries.EventMetadata.class);
    /**
     * The time series timestamp append service: TimeSeriesTimestampAppendRequest answered by TimeSeries.EventMetadata.
     */
    public static final ServiceDefinition<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> TIME_SERIES_TIMESTAMP_APPEND =
        new ServiceDefinitionImpl<>(112, "TIME_SERIES_TIMESTAMP_APPEND", null, TimeSeriesTimestampAppendRequest.class, TimeSeries.EventMetadata.class);
    /**
     * The topic add service: TopicAddRequest answered by TopicControl.AddTopicResult.
     */
    public static final ServiceDefinition<TopicAddRequest, TopicControl.AddTopicResult> TOPIC_ADD =
        new ServiceDefinitionImpl<>(113, "TOPIC_ADD", null, TopicAddRequest.class, TopicControl.AddTopicResult.class);
    /**
     * The topic control deregistration service: TopicControlRegistrationParameters answered by Void.
     */
    public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
        new ServiceDefinitionImpl<>(114, "TOPIC_CONTROL_DEREGISTRATION", null, ControlRegistrationParameters.class, Void.class);
    /**
     * The topic control registration service: ControlRegistrationRequest<TopicControlRegistrationParameters> answered by Void.
     */
    public static final ServiceDefinition<ControlRegistrationRequest<TopicControlRegistrationParameters>, Void> TOPIC_CONTROL_REGISTRATION =
        new ServiceDefinitionImpl<>(115, "TOPIC_CONTROL_REGISTRATION", null, ControlRegistrationRequest.class, Void.class);
    /**
     * The topic descendant events service: TopicDescendantEvent sent without a response.
     */
    public static final OneWayServiceDefinition<TopicDescendantEvent> TOPIC_DESCENDANT_EVENTS =
        new OneWay<>(116, "TOPIC_DESCENDANT_EVENTS", TopicDescendantEvent.class);
    /**
     * The topic notification deregistration service: ConversationId answered by Void.
     */
    public static final ServiceDefinition<ConversationId, Void> TOPIC_NOTIFICATION_DEREGISTRATION =
        new ServiceDefinitionImpl<>(117, "TOPIC_NOTIFICATION_DEREGISTRATION", null, ConversationId.class, Void.class);
    /**
     * The topic notification deselection service: TopicNotificationSelection answered by Void.
     */
    public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_DESELECTION =
        new ServiceDefinitionImpl<>(118, "TOPIC_NOTIFICATION_DESELECTION", null, TopicNotificationSelection.class, Void.class);
    /**
     * The topic notification events service: TopicNotificationEvent sent without a response.
     */
    public static final OneWayServiceDefinition<TopicNotificationEvent> TOPIC_NOTIFICATION_EVENTS =
        new OneWay<>(119, "TOPIC_NOTIFICATION_EVENTS", TopicNotificationEvent.class);
    /**
     * The topic notification selection service: TopicNotificationSelection answered by Void.
     */
    public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_SELECTION =
        new ServiceDefinitionImpl<>(120, "TOPIC_NOTIFICATION_SELECTION", null, TopicNotificationSelection.class, Void.class);
    /**
     * The topic removal service: RemoveTopicsRequest answered by Integer.
     */
    public static final ServiceDefinition<RemoveTopicsRequest, Integer> TOPIC_REMOVAL =
        new ServiceDefinitionImpl<>(121, "TOPIC_REMOVAL", null, RemoveTopicsRequest.class, Integer.class);
    /**
     * The unsubscribe service: TopicSelectionRequest answered by Void.
     */
    public static final ServiceDefinition<TopicSelectionRequest, Void> UNSUBSCRIBE =
        new ServiceDefinitionImpl<>(122, "UNSUBSCRIBE", null, TopicSelectionRequest.class, Void.class);
    /**
     * The unsubscribe all service: UnsubscribeAllRequest answered by Void.
     */
    public static final ServiceDefinition<UnsubscribeAllRequest, Void> UNSUBSCRIBE_ALL =
        new ServiceDefinitionImpl<>(123, "UNSUBSCRIBE_ALL", null, UnsubscribeAllRequest.class, Void.class);
    /**
     * The unsubscribe all by filter service: UnsubscribeAllByFilterRequest answered by CountOrParserErrors.
     */
    public static final ServiceDefinition<UnsubscribeAllByFilterRequest, CountOrParserErrors> UNSUBSCRIBE_ALL_BY_FILTER =
        new ServiceDefinitionImpl<>(124, "UNSUBSCRIBE_ALL_BY_FILTER", null, UnsubscribeAllByFilterRequest.class, CountOrParserErrors.class);
    /**
     * The unsubscribe all control service: UnsubscribeAllControlRequest answered by Void.
     */
    public static final ServiceDefinition<UnsubscribeAllControlRequest, Void> UNSUBSCRIBE_ALL_CONTROL =
        new ServiceDefinitionImpl<>(125, "UNSUBSCRIBE_ALL_CONTROL", null, UnsubscribeAllControlRequest.class, Void.class);
    /**
     * The unsubscribe control service: SubscriptionRequest answered by Void.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL =
        new ServiceDefinitionImpl<>(126, "UNSUBSCRIBE_CONTROL", null, SubscriptionRequest.class, Void.class);
    /**
     * The update security service: SecurityCommandScript answered by ErrorReportList.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY =
        new ServiceDefinitionImpl<>(127, "UPDATE_SECURITY", null, SecurityCommandScript.class, ErrorReportList.class);
    /**
     * The update system authentication service: SecurityCommandScript answered by ErrorReportList.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION =
        new ServiceDefinitionImpl<>(128, "UPDATE_SYSTEM_AUTHENTICATION", null, SecurityCommandScript.class, ErrorReportList.class);
    /**
     * The usage snapshot service: UsageSnapshot answered by Void.
     */
    public static final ServiceDefinition<UsageSnapshot, Void> USAGE_SNAPSHOT =
        new ServiceDefinitionImpl<>(129, "USAGE_SNAPSHOT", null, UsageSnapshot.class, Void.class);
    /**
     * The user ping service: PingRequest answered by PingResponse.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> USER_PING =
        new ServiceDefinitionImpl<>(130, "USER_PING", null, PingRequest.class, PingResponse.class);

    /**
     * The common services indexed by service ID; IDs that no common service has hold null.
     */
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID = new ServiceDefinition<?, ?>[131];

    static {
        for (ServiceDefinition<?, ?> service : new ServiceDefinition<?, ?>[] {
            ACQUIRE_SESSION_LOCK,
            ADD_AND_SET_TOPIC,
            APPLY_JSON_PATCH,
            AUTHENTICATOR,
            AUTHENTICATOR_DEREGISTRATION,
            AUTHENTICATOR_REGISTRATION,
            CANCEL_ACQUIRE_SESSION_LOCK,
            CHANGE_AUTHORISATION_ROLES,
            CHANGE_AUTHORISATION_ROLES_FILTER,
            CHANGE_PRINCIPAL,
            CHECK_REMOTE_SERVER,
            CHECK_UPDATE_STREAM,
            CLOSE_CLIENT,
            CLOSE_CLIENT_FILTER,
            CREATE_REMOTE_SERVER,
            CREATE_TOPIC_VIEW,
            CREATE_UPDATE_STREAM,
            CREATE_UPDATE_STREAM_AND_SET,
            FETCH_JMX_VALUES,
            FETCH_LOG_ENTRIES,
            FETCH_QUERY,
            FILTER_RESPONSE,
            FILTER_SUBSCRIBE,
            FILTER_UNSUBSCRIBE,
            GATEWAY_CLIENT_REQUEST,
            GATEWAY_REGISTRATION,
            GATEWAY_REQUEST,
            GATEWAY_SAVE_CONFIGURATION,
            GATEWAY_VALIDATION,
            GET_BRANCH_MAPPING_TABLE,
            GET_GATEWAY_CLIENTS,
            GET_GATEWAY_CLIENT_DETAIL_LIST,
            GET_MEASURED_ENTITY_CLASS_METRICS,
            GET_METRICS,
            GET_OWN_SESSION_PROPERTIES,
            GET_SECURITY,
            GET_SELECTORS,
            GET_SERVER_METRICS,
            GET_SESSION_LOCK,
            GET_SESSION_LOCKS,
            GET_SESSION_PROPERTIES,
            GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS,
            GET_SYSTEM_AUTHENTICATION,
            GET_TOPIC_VIEW,
            LIST_GLOBAL_PERMISSIONS,
            LIST_METRIC_ALERTS,
            LIST_PATH_PERMISSIONS,
            LIST_REMOTE_SERVERS,
            LIST_SESSION_METRIC_COLLECTORS,
            LIST_TOPIC_METRIC_COLLECTORS,
            LIST_TOPIC_VIEWS,
            MESSAGE_RECEIVER_CONTROL_DEREGISTRATION,
            MESSAGE_RECEIVER_CONTROL_REGISTRATION,
            MESSAGING_FILTER_SENDER,
            MESSAGING_RECEIVER_CLIENT,
            MESSAGING_RECEIVER_CONTROL_DEREGISTRATION,
            MESSAGING_RECEIVER_CONTROL_REGISTRATION,
            MESSAGING_RECEIVER_SERVER,
            MESSAGING_SEND,
            MISSING_TOPIC,
            MISSING_TOPIC_PROPAGATOR,
            NOTIFY_SUBSCRIPTION,
            NOTIFY_UNSUBSCRIPTION,
            PUT_BRANCH_MAPPING_TABLE,
            PUT_SESSION_METRIC_COLLECTOR,
            PUT_TOPIC_METRIC_COLLECTOR,
            QUEUE_EVENT_HANDLER,
            RANGE_QUERY,
            REGISTER_GATEWAY_CLIENT,
            RELEASE_SESSION_LOCK,
            REMOVE_GATEWAY_CLIENT,
            REMOVE_METRIC_ALERT,
            REMOVE_REMOTE_SERVER,
            REMOVE_SESSION_METRIC_COLLECTOR,
            REMOVE_TOPIC_METRIC_COLLECTOR,
            REMOVE_TOPIC_VIEW,
            REPLACE_LICENCE,
            REVOKE_AUTHENTICATION,
            RE_AUTHENTICATE,
            SECONDARY_ACCEPTOR_REGISTRATION,
            SERVER_CONTROL_DEREGISTRATION,
            SERVER_CONTROL_REGISTRATION,
            SESSION_EVENT_DEREGISTRATION,
            SESSION_EVENT_REGISTRATION,
            SESSION_FETCH,
            SESSION_PROPERTIES_EVENT,
            SESSION_PROPERTIES_EVENT_2,
            SESSION_PROPERTIES_REGISTRATION,
            SESSION_PROPERTIES_REGISTRATION_2,
            SET_CLIENT_CONFLATION,
            SET_CLIENT_CONFLATION_FILTER,
            SET_METRIC_ALERT,
            SET_SESSION_PROPERTIES,
            SET_SESSION_PROPERTIES_FILTER,
            SET_TOPIC,
            SET_TOPIC_DETAILS_LEVEL,
            STREAM_ADD_AND_SET_TOPIC,
            STREAM_ADD_TOPIC,
            STREAM_APPLY_DELTA,
            STREAM_SET_TOPIC,
            SUBSCRIBE,
            SUBSCRIBE_CONTROL,
            SYSTEM_PING,
            TIME_SERIES_APPEND,
            TIME_SERIES_EDIT,
            TIME_SERIES_TIMESTAMP_APPEND,
            TOPIC_ADD,
            TOPIC_CONTROL_DEREGISTRATION,
            TOPIC_CONTROL_REGISTRATION,
            TOPIC_DESCENDANT_EVENTS,
            TOPIC_NOTIFICATION_DEREGISTRATION,
            TOPIC_NOTIFICATION_DESELECTION,
            TOPIC_NOTIFICATION_EVENTS,
            TOPIC_NOTIFICATION_SELECTION,
            TOPIC_REMOVAL,
            UNSUBSCRIBE,
            UNSUBSCRIBE_ALL,
            UNSUBSCRIBE_ALL_BY_FILTER,
            UNSUBSCRIBE_ALL_CONTROL,
            UNSUBSCRIBE_CONTROL,
            UPDATE_SECURITY,
            UPDATE_SYSTEM_AUTHENTICATION,
            USAGE_SNAPSHOT,
            USER_PING,
        }) {
            BY_SERVICE_ID[service.getID()] = service;
        }
    }

    private CommonServices() {
    }

    /**
     * A definition of a service whose requests are sent without a response.
     *
     * @param <C> the request type
     */
    private static final class OneWay<C>
        extends ServiceDefinitionImpl<C, Void>
        implements OneWayServiceDefinition<C> {

        OneWay(int id, String name, Class<? super C> requestType) {
            super(id, name, null, requestType, Void.class);
        }
    }
}
