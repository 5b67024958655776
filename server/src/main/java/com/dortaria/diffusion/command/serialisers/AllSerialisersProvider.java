/*
 * Builds one SerialisationContext for the whole server and hands the same instance to every
 * caller, so that service requests and responses are encoded and decoded by one shared set of
 * serialisers. The class is a PicoContainer ProviderAdapter, so the container obtains the context
 * by calling provide rather than by constructing it directly. On the first call, provide passes
 * every class in the static SERIALISERS array to a PicoSerialisationContextBuilder, adds two data
 * type helpers, builds the context and caches it in a field. Later calls return the cached
 * context. Because provide is synchronized, concurrent first calls build the context only once.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.TopicSelectionRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscribeAllRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol28SessionEventListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResultSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IBytesSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequestSerialiser;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResultSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGenerationSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValueSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.security.common.SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerRequestSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistrationSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.MetricsResultImplSerialiser;
import com.dortaria.diffusion.statistics.SerializableMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.timeseries.event.EventMetadataSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.GetTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.topics.views.TopicViewSerialiser;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotSerialiser;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides the server's {@link SerialisationContext}: the serialisers of the service requests
 * and responses, and the serialisers they delegate to.
 */
@ThreadSafe
public final class AllSerialisersProvider extends ProviderAdapter {

    /**
     * These are the serialiser classes that provide registers with the builder, passed as classes
     * rather than instances. A serialiser absent from this array is not part of the context that
     * provide returns, so a new request or response type needs its serialiser class added here as
     * well as imported. The final modifier only fixes the array reference, not its elements. This
     * class reads the array but never writes to it, and each build iterates it in declaration
     * order.
     */
    private static final Class<?>[] SERIALISERS = {
        CredentialsSerialiser.class,
        SetTopicDetailsLevelRequestSerialiser.class,
        TopicSelectionRequestSerialiser.class,
        UnsubscribeAllRequestSerialiser.class,
        UnsubscriptionNotificationSerialiser.class,
        AuthenticatorRequestSerialiser.class,
        AuthenticatorResponseSerialiser.class,
        PeerAuthenticatorRequestSerialiser.class,
        PeerAuthenticatorResponseSerialiser.class,
        ChangeAuthorisationRolesFilterRequestSerialiser.class,
        ChangeAuthorisationRolesRequestSerialiser.class,
        CloseClientRequestSerialiser.class,
        CountOrParserErrorsSerialiser.class,
        FilterResponseSerialiser.class,
        GetSessionPropertiesRequestSerialiser.class,
        GetSessionPropertiesResultSerialiser.class,
        MessagingClientFilterSendRequestSerialiser.class,
        MessagingClientForwardSendRequestSerialiser.class,
        MessagingClientSendRequestSerialiser.class,
        MessagingResponseSerialiser.class,
        Protocol16SessionPropertiesEventBatchSerialiser.class,
        Protocol28SessionEventListenerRegistrationRequestSerialiser.class,
        QueueEventRequestSerialiser.class,
        ReplaceLicenceResponseSerialiser.class,
        SecurityCommandScriptSerialiser.class,
        SessionPropertiesEventSerialiser.class,
        SessionPropertiesListenerRegistrationRequestSerialiser.class,
        SetClientQueueConflationFilterRequestSerialiser.class,
        SetClientQueueConflationRequestSerialiser.class,
        SetSessionPropertiesFilterRequestSerialiser.class,
        SetSessionPropertiesRequestSerialiser.class,
        SetSessionPropertiesResultSerialiser.class,
        SubscriptionByFilterRequestSerialiser.class,
        SubscriptionRequestSerialiser.class,
        UnsubscribeAllByFilterRequestSerialiser.class,
        UnsubscribeAllControlRequestSerialiser.class,
        GetSelectorsRequestSerialiser.class,
        GetSelectorsResultSerialiser.class,
        MissingTopicEventSerialiser.class,
        MissingTopicRequestSerialiser.class,
        RemoveTopicsRequestSerialiser.class,
        TopicAddRequestSerialiser.class,
        TopicDescendantEventSerialiser.class,
        TopicNotificationEventSerialiser.class,
        TopicNotificationSelectionSerialiser.class,
        FetchQueryResultSerialiser.class,
        FetchQuerySerialiser.class,
        GatewayClientDetailListRequestSerialiser.class,
        GatewayClientDetailListSerialiser.class,
        GatewayClientKeySerialiser.class,
        GatewayClientListSerialiser.class,
        GatewayClientRequestSerialiser.class,
        GatewayClientSerialiser.class,
        GatewayRegistrationResponseSerialiser.class,
        GatewayRequestSerialiser.class,
        GatewayResponseSerialiser.class,
        GatewayValidationRequestSerialiser.class,
        GatewayValidationResponseSerialiser.class,
        Protocol24GatewayResponseSerialiser.class,
        LogEntriesRequestSerialiser.class,
        LogEntriesResponseSerialiser.class,
        JmxFetchRequestSerialiser.class,
        JmxFetchResponseSerialiser.class,
        PingRequestSerialiser.class,
        PingResponseSerialiser.class,
        TopicRemovalStateChangeEventSerialiser.class,
        TopicRemovalStateRequestSerialiser.class,
        TopicRemovalStateResponseSerialiser.class,
        ForwardedCommandRequestSerialiser.class,
        ForwardedCommandResponseSerialiser.class,
        OwnedTopicRemovalServiceResultSerialiser.class,
        RemoveOwnedTopicsRequestSerialiser.class,
        SerialisedKeySerialiser.class,
        SerialisedObjectSerialiser.class,
        SessionDescriptionSerialiser.class,
        TopicRemovalClusterStateRequestSerialiser.class,
        ChangePrincipalRequestSerialiser.class,
        GlobalPermissionsSetSerialiser.class,
        PathPermissionsSetSerialiser.class,
        ReauthenticateRequestSerialiser.class,
        RevokeAuthenticationRequestSerialiser.class,
        MessagingSendRequestSerialiser.class,
        PeerMessagingSendRequestSerialiser.class,
        SessionFetchQueryResultSerialiser.class,
        SessionFetchQuerySerialiser.class,
        GetSessionLockResultSerialiser.class,
        GetSessionLocksResultSerialiser.class,
        ControlRegistrationParametersSerialiser.class,
        ControlRegistrationRequestSerialiser.class,
        ConversationIdSerialiser.class,
        BooleanSerialiser.class,
        IntegerSerialiser.class,
        NullSerialiser.class,
        StringSerialiser.class,
        PartitionEventSerialiser.class,
        PartitionGenerationSerialiser.class,
        TopicAddedWithValueSerialiser.class,
        TopicRemovedSerialiser.class,
        SessionIdSerialiser.class,
        MQTTSessionNotificationSerialiser.class,
        MQTTSessionTakeOverResultSerialiser.class,
        RangeQueryResultSerialiser.class,
        MQTTPublishRequestSerialiser.class,
        Protocol14TopicSpecificationSerialiser.class,
        Protocol14TopicSpecificationInfoSerialiser.class,
        UpdateStreamIdSerialiser.class,
        ErrorReportListSerialiser.class,
        AddTopicResultSerialiser.class,
        UpdateConstraintSerialiser.class,
        EventMetadataSerialiser.class,
        RangeQueryRequestSerialiser.class,
        TimeSeriesAppendRequestSerialiser.class,
        TimeSeriesEditRequestSerialiser.class,
        TimeSeriesTimestampAppendRequestSerialiser.class,
        AddAndSetTopicRequestSerialiser.class,
        ApplyJSONPatchRequestSerialiser.class,
        SetTopicRequestSerialiser.class,
        SessionLockAcquisitionSerialiser.class,
        SessionLockRequestCancellationSerialiser.class,
        SessionLockRequestSerialiser.class,
        IBytesSerialiser.class,
        ListMetricAlertsResultSerialiser.class,
        SetMetricAlertRequestSerialiser.class,
        SetMetricAlertResultSerialiser.class,
        SecurityConfigurationSerialiser.class,
        SystemAuthenticationConfigurationSerialiser.class,
        CheckRemoteServerRequestSerialiser.class,
        CheckRemoteServerResultSerialiser.class,
        CreateRemoteServerResultSerialiser.class,
        ListRemoteServersResultSerialiser.class,
        RemoteServerDefinitionSerialiser.class,
        SecondaryAcceptorRegistrationSerialiser.class,
        BranchMappingTableSerialiser.class,
        SessionTreeBranchListSerialiser.class,
        MeasuredEntityClassMetricsRequestSerialiser.class,
        MeasuredEntityClassMetricsSerialiser.class,
        MetricsResultImplSerialiser.class,
        SerializableMetricsRequestSerialiser.class,
        ServerMetricsSerialiser.class,
        SessionMetricCollectorListSerialiser.class,
        SessionMetricCollectorSerialiser.class,
        TopicMetricCollectorListSerialiser.class,
        TopicMetricCollectorSerialiser.class,
        CreateUpdateStreamAndSetRequestSerialiser.class,
        CreateUpdateStreamRequestSerialiser.class,
        CreateUpdateStreamResponseSerialiser.class,
        UpdateStreamAddTopicRequestSerialiser.class,
        UpdateStreamAddTopicResponseSerialiser.class,
        UpdateStreamRequestSerialiser.class,
        CreateTopicViewResultSerialiser.class,
        GetTopicViewResultSerialiser.class,
        ListTopicViewsResultSerialiser.class,
        NamedTopicViewSpecificationSerialiser.class,
        TopicViewSerialiser.class,
        UsageSnapshotSerialiser.class
    };

    /**
     * This field is null until the first successful build and holds the shared context from then
     * on. It is read and written only inside the synchronized provide method, so the instance
     * monitor guards it. That is why it needs neither volatile nor a final initialiser. Code that
     * touches it outside provide would lose that guarantee.
     */
    private SerialisationContext context;

    /**
     * Returns the context, which is built on first use and then shared.
     *
     * @return the serialisation context
     */
    public synchronized SerialisationContext provide() {
        // The null check is what makes the build happen at most once per provider. A second thread
        // that calls provide during the first build waits on the monitor and then finds the field
        // set. If a build throws, the field is never assigned, so the exception reaches the caller
        // and the next call to provide starts the build again from scratch.
        if (context == null) {
            // The builder is local to this build attempt and is discarded after it. No
            // registration from a failed attempt carries over to the next one, and the provider
            // keeps only the built context, never the builder.
            final PicoSerialisationContextBuilder builder = new PicoSerialisationContextBuilder();
            // The loop walks the array in its declared order and registers each class once per
            // entry, so a class written twice in the array would be handed to the builder twice.
            for (Class<?> serialiser : SERIALISERS) {
                // Only the class is registered here; no serialiser instance exists yet at this
                // point. All registration, both from this loop and from the two calls that follow,
                // must finish before build is called, since build is the step that produces the
                // context the provider keeps.
                builder.add(serialiser);
            }
            // What serialisers need besides other serialisers.
            builder.add(DataTypesImpl.class);
            // TopicTypeToDataType is registered last, after DataTypesImpl and after every
            // serialiser, and still before build. Anything else that serialisers need, and that is
            // not itself a serialiser, must likewise be added before the build call below for the
            // built context to include it.
            builder.add(TopicTypeToDataType.class);
            // The field is assigned only after build returns normally. Another caller therefore
            // never sees a partly built context, and a failed build leaves the field null rather
            // than holding a broken value.
            context = builder.build();
        }
        // Every call after the first successful build returns this same instance, so all
        // components that obtain the context through this provider share one set of serialisers.
        return context;
    }
}
