/*
 * Collects the server-wide services and settings that ClientFactory passes, as one object, into
 * each session it creates. Most members simply hand back a shared service. Two do more:
 * getQueueEventControlBinding picks a binding for a given client, and formatJournableProperties
 * turns a session's properties into a journal-ready map.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.service.wiring.ServiceWiringFactory;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.mqtt.sessiontakeover.MQTTSessionTakeOver;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouter;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.Map;

/**
 * An interface representing the client context interface.
 */
interface ClientContext {

    ServiceWiringFactory getServiceWiringFactory();

    ChangePrincipalValidator getChangePrincipalValidator();

    ServiceMessageHandler<ClientSession> getServiceMessageHandler();

    CommonThreadPools getThreadPools();

    MissingTopicNotifierFactory getMissingTopicNotifierFactory();

    /**
     * Depends on the client, unlike the plain getters. The implementation chooses a binding
     * through a load balancer looked up by the client's session id.
     */
    ControlRegistry.Binding<QueueEventRequest, Void> getQueueEventControlBinding(InternalClient client);

    CloseLogger getCloseLogger();

    SessionReplicationStrategy getSessionReplicationStrategy();

    String getServerName();

    /**
     * Kept as a long alongside the server name. The implementation returns the value it was
     * constructed with.
     */
    long getServerInstance();

    SessionIndex getSessionIndex();

    SessionEventNotifier getSessionEventNotifier();

    ServerTopicSelectorParser getTopicSelectorParser();

    LifecycleNotification getLifecycleNotification();

    SessionMetrics getGlobalSessionMetrics();

    TimeoutSupervisor getTimeoutSupervisor();

    MQTTTopicUpdateRouter getMQTTTopicUpdateRouter();

    MQTTSessionTakeOver getMQTTSessionTakeOver();

    ActionJournaler getActionJournaler();

    /**
     * The implementation delegates this to the action journaler returned by getActionJournaler.
     */
    Map<String, Object>formatJournableProperties(SessionProperties sessionProperties);
}
