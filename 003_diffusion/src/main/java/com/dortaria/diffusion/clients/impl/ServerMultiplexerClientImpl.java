/*
 * Runs the server side of one session on a server multiplexer: most public methods wrap their work
 * in events passed to enqueueEvent, so fields marked MultiplexerOnly, such as the selections and
 * session metrics, are changed only inside those events. Outbound traffic goes through a
 * ServerOutboundMessageQueue. When that queue is full, recoverFromOverflow first tries the
 * superclass recovery. If conflation is enabled, it then conflates either the rejected message's
 * topic or every queued topic, and topics with the UNSUBSCRIBE policy lose their queued messages
 * and their selection. Topic selections are interned snapshots that are replaced as a whole, and
 * an identity comparison decides whether an add or remove changed anything before subscriptions
 * and callbacks are updated. Notifications go out through one-way service references chosen by the
 * session's client type and protocol version, and each topic message is built in an MQTT, zlib or
 * uncompressed format chosen per session and channel.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.PartitionedQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.mqtt.MQTTTopicMessageFormat;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerSessionMetrics;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.sum.LongAccumulator;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selections.TopicSelectionType;
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * An implementation of {@link PackageServerMultiplexerClient}.
 */
@ThreadSafe
final class ServerMultiplexerClientImpl
    extends AbstractMessageQueueMultiplexerClient<
        ServerMultiplexer,
        ServerMultiplexerClientCallbacks>
    implements
        PackageServerMultiplexerClient,
        SubscriberMultiplexerState {

    /**
     * A single format instance that messageFormat returns for every MQTT session, whatever the
     * channel can do.
     */
    private static final MQTTTopicMessageFormat MQTT_TOPIC_MESSAGE_FORMAT = new MQTTTopicMessageFormat();
    private static final Logger LOG = I18nLogger.getLogger(ServerMultiplexerClientImpl.class);
    /**
     * Read once, when the class loads, with Boolean.getBoolean, so it is true only if the system
     * property is set to "true" (case ignored). When true, overflow recovery conflates just the
     * topic of the message that could not be queued, instead of every topic in the queue.
     */
    private static final boolean CONFLATE_SINGLE_TOPIC_ON_RECOVERY =
        Boolean.getBoolean("diffusion.conflate.single.topic.on.overflow.recovery");

    /**
     * Holds the current interned selections snapshot, starting at EMPTY. addSelector,
     * removeSelector and recoverSelections replace it rather than change it, which is what lets
     * them detect a change by identity.
     */
    @MultiplexerOnly
    private TopicSelections selections;

    /**
     * Stays null until the event queued by register or setSessionMetrics runs. messageSendComplete
     * calls it directly, so it must be set before sends complete.
     */
    @MultiplexerOnly
    private MultiplexerSessionMetrics multiplexerSessionMetrics;

    /**
     * Volatile because reconfigure writes it on the caller's thread, while getConfiguration can be
     * read from other threads, for example by recoverFromOverflow on the multiplexer.
     */
    private volatile OutboundQueueConfiguration configuration;

    ServerMultiplexerClientImpl(
        ServerMultiplexer multiplexer,
        ServerMultiplexerClientCallbacks clientCallbacks,
        ServerOutboundMessageQueue messageQueue,
        int recoveryBufferSize
    ) {
        super(multiplexer, messageQueue, recoveryBufferSize, clientCallbacks);
        // Selections start empty, and recoverSelections asserts this before it installs recovered
        // selections.
        this.selections = TopicSelections.EMPTY;
        // Starts from the queue's own configuration, so the first reconfigure compares against
        // what the queue actually uses.
        this.configuration = messageQueue.getConfiguration();
    }

    /**
     * Submit an event to the multiplexer.
     *
     * @param e event to be submitted.
     */
    private void enqueueServerEvent(MultiplexerEvent<ServerMultiplexerState> e) {
        // Narrows the event type to ServerMultiplexerState, so lambdas can call the server-only
        // state methods; otherwise the same as enqueueEvent.
        enqueueEvent(e);
    }

    @Override
    public void register(SessionMetrics initialSessionMetrics) {
        // Resolves the multiplexer metrics and registers inside one event, so the metrics field is
        // set before register(state) runs on the multiplexer.
        enqueueEvent(state -> {
            this.multiplexerSessionMetrics =
                getMultiplexer().multiplexerSessionMetricsFor(initialSessionMetrics);
            register(state);
        });
    }

    @Override
    public void sendMessage(Message message) {
        enqueueEvent(state -> sendMessage(state, message));
    }

    @Override
    public boolean sendTopicMessage(
        ServerMultiplexerState multiplexerState,
        TopicMessageSource message
    ) {
        MessageChannel mc = getMessageChannel();

        // With no channel there are no capabilities to choose a format from, so nothing is queued
        // and false is returned.
        if (mc == null) {
            return false;
        }

        // The source builds the concrete message only now, because its encoding depends on the
        // format chosen for this session and channel.
        return sendMessage(multiplexerState, message.messageFor(
            messageFormat(multiplexerState, mc)));
    }

    @Override
    public boolean conflateMessage(
        ServerMultiplexerState multiplexerState,
        TopicMessageSource messageSource,
        Supplier<TopicMessageSource> latestValue
    ) {
        MessageChannel mc = getMessageChannel();
        if (mc == null) {
            return false;
        }

        final TopicMessageFormat messageFormat = messageFormat(multiplexerState, mc);
        final TopicMessage message =
            messageSource.messageFor(messageFormat);
        final ServerOutboundMessageQueue queue = getMessageQueue();

        // If neither conflation nor overflow recovery makes room, the session is closed for queue
        // overflow and false is returned. On success the client is queued for processing, so the
        // multiplexer will try to send the message.
        if (!tryConflate(
            multiplexerState,
            queue,
            message,
            latestValue,
            messageFormat)
        ) {
            closeSessionOnQueueOverflow(multiplexerState, queue, message);
            return false;
        }
        else {
            multiplexerState.queueForProcessing(this);
            return true;
        }
    }

    private boolean tryConflate(
        final ServerMultiplexerState multiplexerState,
        final ServerOutboundMessageQueue queue,
        final TopicMessage message,
        final Supplier<TopicMessageSource> latestValue,
        final TopicMessageFormat messageFormat
    ) {
        // ACCEPTED means the message is in the queue. QUEUE_FULL starts overflow recovery. Any
        // other result counts as failure without trying recovery, which leads conflateMessage to
        // close the session.
        switch (ConflationUtilities.conflateOrQueue(queue, message, latestValue, messageFormat)) {
            case ACCEPTED:
                return true;
            case QUEUE_FULL:
                return recoverFromOverflow(
                    multiplexerState,
                    queue,
                    message);
            default:
                return false;
        }
    }

    @Override
    protected boolean recoverFromOverflow(
        final MultiplexerState multiplexerState,
        final OutboundMessageQueue messageQueue,
        final Message message
    ) {
        // Try the superclass recovery first.
        if (super.recoverFromOverflow(
            multiplexerState,
            messageQueue,
            message)
        ) {
            // The cheaper superclass recovery made room, so no topic conflation is needed.
            return true;
        }

        // Topic conflation is gated by the client's current copy of the configuration, which
        // reconfigure updates at once, even before the queue itself is reconfigured.
        if (!getConfiguration().isConflationEnabled()) {
            return false;
        }

        // Conflation needs a message format, which depends on the channel, so recovery fails when
        // there is no channel.
        MessageChannel mc = getMessageChannel();
        if (mc == null) {
            return false;
        }

        // The cast relies on this client being run by a server multiplexer, whose state is a
        // ServerMultiplexerState.
        ServerMultiplexerState serverMultiplexerState = (ServerMultiplexerState)multiplexerState;
        final TopicMessageFormat messageFormat = messageFormat(serverMultiplexerState, mc);

        // Recovery succeeds when the statistics update after conflation no longer reports
        // QUEUE_FULL. For example, with the property set and a rejected update for topic T, only
        // T's partition is conflated; with a non-topic message, or without the property, every
        // partition is.
        if (CONFLATE_SINGLE_TOPIC_ON_RECOVERY && message instanceof TopicMessage) {
            TopicMessage topicMessage = (TopicMessage)message;
            // Only conflate the topic of the message that could not be queued.
            return conflateTopic(serverMultiplexerState,
                                 topicMessage.getTopic(),
                                 messageFormat)
                 != OutboundMessageQueue.QueueResult.QUEUE_FULL;
        }

        // Otherwise do the more expensive conflation of all topics.
        return conflateAllTopics(serverMultiplexerState, messageFormat)
            != OutboundMessageQueue.QueueResult.QUEUE_FULL;
    }

    @Override
    public void onReconnectedRecoverMessages(int recipientLastSequence) {
        enqueueEvent(state -> {
            // The queue is contracted first, and then messages after the recipient's last sequence
            // are recovered, all in one multiplexer event.
            getMessageQueue().contract();
            recoverMessages(state, recipientLastSequence);
        });
    }

    @Override
    public void unregisterAndSendAbort(Message message) {
        enqueueEvent(state -> {
            // The channel is captured before unregister(state), so the abort message goes to the
            // channel that was in use when the event began.
            MessageChannel mc = getMessageChannel();
            unregister(state);

            // The abort is queued only when there is a channel with open output. Otherwise
            // unregistration happens without sending anything.
            if (mc != null && mc.isOutputOpen()) {
                getMessageQueue().queue(message);
                // If the channel can send now, the abort goes out at once. If not, a one-shot
                // listener waits for the current send to complete and then sends the queued abort.
                if (mc.prepareToSend()) {
                    // The listener is removed before sending, so the completion of this send does
                    // not trigger the abort path again.
                    mc.removeListener();
                    sendMessages(mc, state);
                }
                else {
                    mc.setListener(new MessageChannelListener.NullMessageChannelListener() {
                        @Override
                        public void messageSendComplete(
                            MultiplexerState ms,
                            MessageChannelListener.SendResult result,
                            int messageCount,
                            int billedMessageCount,
                            int bytesWritten,
                            long startTime
                        ) {
                            // The listener removes itself first, so it fires only once, and it
                            // then sends using the state passed with the completion.
                            mc.removeListener();
                            sendMessages(mc, ms);
                        }
                    });
                }
            }
        });
    }

    private void sendMessages(MessageChannel mc, MultiplexerState state) {
        // Stamps the send with the current system time and passes this client both as the owner of
        // the queued messages and in the later argument position.
        mc.sendMessages(state, this, SystemTime.currentTimeMillis(), this);
    }

    @Override
    public OutboundQueueConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void reconfigure(OutboundQueueConfiguration newConfiguration) {
        // An equal configuration enqueues no event, so repeated calls with the same value cost
        // nothing.
        if (!configuration.equals(newConfiguration)) {
            // Set the copy on the client straight away, but only reconfigure the queue after previous
            // operations in flight have completed by enqueuing the reconfigure method
            this.configuration = newConfiguration;
            enqueueEvent(state -> getMessageQueue().reconfigure(newConfiguration));
        }
    }

    @Override
    public void setMessageChannelBusy() {
        getMessageChannel().setBusy();
    }

    @Override
    public void setMessageChanelReadyToSend() {
        getMessageChannel().setReadyToSend();
        // After the channel is marked ready, the client is queued for processing on the
        // multiplexer, so any messages waiting in the queue can be written.
        enqueueEvent(state -> state.queueForProcessing(this));
    }

    @Override
    public void extendQueue(int extendedLength) {
        // Non-positive lengths are ignored, so extendQueue(0) or a negative value enqueues no
        // event and leaves the queue as it is.
        if (extendedLength > 0) {
            enqueueEvent(state -> getMessageQueue().extend(extendedLength));
        }
    }

    @Override
    public boolean isRemoteServerClient() {
        // Decided by the connection type of the underlying InternalClient; diagnosticReport uses
        // it to label the session "fanout" or "local".
        return getInternalClient().getConnectionType().isRemoteServer();
    }

    @Override
    @MultiplexerOnly
    public void onTopicNotificationEvent(
        ServerMultiplexerState state,
        ConversationId cid,
        Topic topic,
        TopicNotifications.TopicNotificationListener.NotificationType type
    ) {
        final String path = topic.getPath();
        SessionDescription session = getInternalClient();
        // The notification is sent only if the session may read the topic path. Otherwise it is
        // dropped silently, and the caller gets no result either way.
        if (state.canReadTopic(session, path)) {
            // The reference is chosen by the session's client type and protocol version, and the
            // event is then passed to sendMessage on the multiplexer state.
            OneWayServiceLocator.OneWayServiceReference<TopicNotificationEvent> reference = referenceFor(
                    state.getTopicNotificationEventReferenceFactory());
            reference.sendOneWay(
                message -> sendMessage(state, message),
                new TopicNotificationEvent(
                    cid,
                    path,
                    type,
                    topic.getTopicSpecification()));
        }
    }

    @Override
    @MultiplexerOnly
    public void onTopicDescendantEvent(
        ServerMultiplexerState state,
        ConversationId cid,
        Topic topic,
        TopicNotifications.TopicNotificationListener.NotificationType type
    ) {
        final String path = topic.getPath();
        SessionDescription session = getInternalClient();
        // The same read check as for topic notifications applies, so descendant events never
        // reveal paths the session cannot read.
        if (state.canReadTopic(session, path)) {
            OneWayServiceLocator.OneWayServiceReference<TopicDescendantEvent> reference = referenceFor(
                    state.getTopicDescendantEventReferenceFactory());
            reference.sendOneWay(
                message -> sendMessage(state, message),
                new TopicDescendantEvent(cid, path, type));
        }
    }

    @Override
    @MultiplexerOnly
    public void onSubscribe(
        ServerMultiplexerState state,
        MessageMultiplexerTopic multiplexerTopic,
        InternalTopicSpecification<?> specificationForSubscribers,
        TopicLoadMessages loadMessages
    ) {
        // MQTT sessions get only latest-value messages and no subscription notification. Other
        // sessions get a notification followed by load messages.
        if (isMQTTSession()) {
            onSubscribeMQTT(state, loadMessages);
        }
        else {
            onSubscribeNonMQTT(state, multiplexerTopic, specificationForSubscribers, loadMessages);
        }
    }

    private void onSubscribeMQTT(
        ServerMultiplexerState state,
        TopicLoadMessages loadMessages
    ) {
        // Each load message is built through sendTopicMessage, so the MQTT format is used, and
        // nothing is sent if the channel is missing.
        loadMessages.forEach(TopicLoadMessages.Scope.LATEST_VALUE_MESSAGE, f -> sendTopicMessage(state, f));
    }

    private void onSubscribeNonMQTT(
        ServerMultiplexerState state,
        MessageMultiplexerTopic multiplexerTopic,
        InternalTopicSpecification<?> specificationForSubscribers,
        TopicLoadMessages loadMessages
    ) {
        // The subscription notification is handed to the queue before any load message for the
        // topic.
        sendSubscriptionNotification(state, multiplexerTopic, specificationForSubscribers);
        // Remote server (fanout) clients get every load message, while ordinary sessions get only
        // the subscription-scoped ones.
        TopicLoadMessages.Scope scope = isRemoteServerClient()
            ? TopicLoadMessages.Scope.ALL_MESSAGES
            : TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES;
        loadMessages.forEach(scope, f -> sendTopicMessage(state, f));
    }

    private void sendSubscriptionNotification(
        ServerMultiplexerState state,
        MessageMultiplexerTopic multiplexerTopic,
        InternalTopicSpecification<?> specificationForSubscribers
    ) {
        // The topic's priority is passed with the notification, so it is queued with the same
        // priority as the topic's traffic.
        InternalTopicSpecification.TopicPriority topicPriority = specificationForSubscribers.getTopicPriority();
        OneWayServiceLocator.OneWayServiceReference<TopicSpecificationInfo> reference = referenceFor(
                state.getNotifySubscriptionReferenceFactory());

        reference.sendOneWay(
            message -> sendMessage(state, message),
            new TopicSpecificationInfo(
                multiplexerTopic.getTopicId(),
                multiplexerTopic.getPath(),
                specificationForSubscribers),
            topicPriority);
    }

    @Override
    public void removeTopicNotificationListener(ConversationId cid) {
        // Nothing is done for a session that is no longer registered. Otherwise every notification
        // selection for this conversation is dropped, and no DESELECTED events are sent.
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            state.getTopicNotificationSelections().removeAllSelections(this, cid);
        });
    }

    @Override
    public void addTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }

            // Registration is checked again for each visited node and once more after the walk, so
            // the work stops as soon as the session is unregistered partway through.
            selector.selectFrom(state.getTopicTree(), node -> {
                if (!isRegistered()) {
                    return;
                }

                // A false result means no existing selection for this conversation already covers
                // the path, so a SELECTED event is sent for the node; paths that were already
                // selected get no duplicate event.
                if (!state.topicNotificationsSelectPath(this, cid, node.getPath())) {
                    if (node instanceof Topic) {
                        onTopicNotificationEvent(state, cid, (Topic)node,
                            TopicNotifications.TopicNotificationListener.NotificationType.SELECTED);
                    }
                    // Non-topic nodes still report their unselected topic descendants, so the
                    // client learns that topics exist below a selected branch.
                    notifyImmediateDescendantEvent(
                        state, cid, selector, node,
                        TopicNotifications.TopicNotificationListener.NotificationType.SELECTED);
                }
            });

            if (!isRegistered()) {
                return;
            }

            // The selector is registered only after the walk, so during the walk the path check
            // sees only the conversation's earlier selections.
            state.getTopicNotificationSelections().add(this, cid, selector);
        });
    }

    @Override
    public void removeTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }

            selector.selectFrom(state.getTopicTree(), node -> {
                if (!isRegistered()) {
                    return;
                }

                // The selector is still registered during this walk, since it is removed only
                // after the walk ends, so the check includes it. DESELECTED events are sent for
                // paths the check reports as selected.
                if (state.topicNotificationsSelectPath(this, cid, node.getPath())) {
                    if (node instanceof Topic) {
                        onTopicNotificationEvent(state, cid, (Topic)node,
                            TopicNotifications.TopicNotificationListener.NotificationType.DESELECTED);
                    }
                    notifyImmediateDescendantEvent(
                        state, cid, selector, node,
                        TopicNotifications.TopicNotificationListener.NotificationType.DESELECTED);
                }
            });

            // The registry drops the selector only after every DESELECTED event has been sent.
            state.getTopicNotificationSelections().remove(this, cid, selector);
        });
    }

    private void notifyImmediateDescendantEvent(
        ServerMultiplexerState state,
        ConversationId cid,
        InternalTopicSelector selector,
        TopicNode topic,
        TopicNotifications.TopicNotificationListener.NotificationType type
    ) {
        // Reports only topics that the selector does not match and that no selection of this
        // conversation already selects. The callback returns false exactly for a reported topic
        // and true for every other topic, and visitDescendants acts on that flag.
        topic.visitDescendants(Topic.class, (node, level) -> {
            if ((!selector.selects(node.getPath())) &&
                (!state.topicNotificationsSelectPath(this, cid, node.getPath()))) {
                onTopicDescendantEvent(state, cid, node, type);
                return false;
            }
            return true;
        });
    }

    @Override
    public void addSelection(
        InternalTopicSelector selector,
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        Runnable onSubscribed
    ) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            TopicTree topicTree = state.getTopicTree();
            // Topics are subscribed only when the selections actually changed. Adding a selector
            // that leaves the selections unchanged subscribes to nothing new.
            if (addSelector(state, selector)) {
                selector.selectFromUnordered(
                    topicTree,
                    IdentifiedTopicNode.class,
                    node -> state.addSubscription(this, node));
            }
            // onSubscribed runs whether or not anything changed, and always after any new
            // subscriptions have been added.
            onSubscribed.run();
            InternalClient session = getInternalClient();
            // The factory can decline by returning null, in which case no missing-topic
            // notification is made.
            MissingTopicNotifier notifier =
                missingTopicNotifierFactory.create(session.getSessionId(), selector, topicTree::selectTopicsUnordered);
            if (notifier != null) {
                // The session properties and server instance are read inside the multiplexer
                // event, and the other thread gets only these captured values. The server name
                // comes from the "$ServerName" property and is wrapped in a single-element list,
                // as is the instance.
                final Map<String, String> sessionProperties = session.getSessionProperties().getAllProperties();
                final long serverInstance = getClientCallbacks().getServerInstance();
                dispatchInNonMultiplexerThread(
                    () -> notifier.notify(
                        selector,
                        sessionProperties,
                        Collections.singletonList(sessionProperties.get("$ServerName")),
                        Collections.singletonList(serverInstance)));
            }
        });
    }

    /**
     * Add a topic selector to the session's selections.
     *
     * @param state the current multiplexer state.
     * @param selector the selector to add.
     * @return {@code true} if the selections changed, {@code false} else.
     */
    private boolean addSelector(ServerMultiplexerState state, final InternalTopicSelector selector) {
        // The identity test relies on interning: when the new selections equal the current ones,
        // intern gives back the current instance, so nothing is recorded, notified or subscribed.
        TopicSelections newSelections = appendSelection(state, selector, TopicSelectionType.ADD);
        if (newSelections != selections) {
            this.selections = newSelections;
            // The field is updated first, then the multiplexer state is told about the selector,
            // and then the callbacks get an ADD.
            state.addSelector(this, selector);
            ServerMultiplexerClientCallbacks client = getClientCallbacks();
            client.onSelection(selector, TopicSelectionType.ADD);
            return true;
        }
        return false;
    }

    private TopicSelections appendSelection(
        final ServerMultiplexerState state,
        final InternalTopicSelector selector,
        TopicSelectionType type) {
        // Both additions and removals go through with(selector, type) and are then interned, so
        // equal snapshots share one instance across sessions.
        return state.getInternedTopicSelections().intern(selections.with(selector, type));
    }

    @Override
    public void recoverSelections(TopicSelections recoveredSelections) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }

            // Recovery is only meant to install selections into an empty session; this is checked
            // only when assertions are enabled.
            assert selections.equals(TopicSelections.EMPTY) :
                selections;

            selections = state.getInternedTopicSelections().intern(recoveredSelections);
            // Only entries flagged as additions are registered with the multiplexer state. Then
            // every identified node the recovered selections match is subscribed.
            selections.forEach(selectAddSelectors(s -> state.addSelector(this, s)));
            Set<IdentifiedTopicNode> subscribed = selections.selectFrom(
                state.getTopicTree(), IdentifiedTopicNode.class);
            subscribed.forEach(node -> state.addSubscription(this, node));
        });
    }

    @Override
    public void removeSelection(
        InternalTopicSelector selector,
        Topics.UnsubscribeReason reason
    ) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }

            // Remove selection
            if (removeSelector(state, selector)) {
                ServerMultiplexerClientCallbacks callbacks = getClientCallbacks();
                callbacks.onSelection(selector, TopicSelectionType.REMOVE);
            }

            // Unsubscribe session from topics
            selector.selectFromUnordered(
                state.getTopicTree(),
                IdentifiedTopicNode.class,
                node -> state.removeSubscription(this, node, reason));
        });
    }

    /**
     * Remove a topic selector from the session's selections.
     *
     * @param state the current multiplexer state.
     * @param selector the selector to remove.
     * @return {@code true} if the selections changed, else {@code false}.
     */
    private boolean removeSelector(ServerMultiplexerState state, final InternalTopicSelector selector) {
        TopicSelections newSelections = appendSelection(state, selector, TopicSelectionType.REMOVE);
        if (newSelections != selections) {
            // Compares the old and new snapshots and pushes the difference into the multiplexer
            // state: the first callback removes selectors and the second adds them, and each acts
            // only on entries flagged true. The field is replaced afterwards, because the
            // comparison needs the old snapshot.
            TopicSelections.compareTopicSelectionsSnapshots(
                selections,
                newSelections,
                selectAddSelectors(s -> state.removeSelector(this, s)),
                selectAddSelectors(s -> state.addSelector(this, s)));
            selections = newSelections;
            return true;
        }
        return false;
    }

    private void removeSelectionWhenRecoveringFromOverflow(
        final ServerMultiplexerState state,
        final MessageMultiplexerTopic multiplexerTopic
        ) {
        // Builds a selector for the topic's exact path and removes it, so only this topic's
        // selection is affected.
        removeSelector(state, getClientCallbacks().getSelectorParser()
            .topicPathToSelector(multiplexerTopic.getPath()));
        // The notification is sent only if unsubscribe reports that the session was subscribed. It
        // carries the BACK_PRESSURE reason.
        if (state.unsubscribe(this, multiplexerTopic)) {
            OneWayServiceLocator.OneWayServiceReference<UnsubscriptionNotification> reference = referenceFor(
                    state.getNotifyUnsubscriptionReferenceFactory());
            // During overflow recovery the notification goes straight onto the outbound queue with
            // the topic's priority, not through sendMessage.
            reference.sendOneWay(
                message -> getMessageQueue().queue(message),
                new UnsubscriptionNotification(multiplexerTopic.getTopicId(), Topics.UnsubscribeReason.BACK_PRESSURE),
                multiplexerTopic.getTopicSpecification().getTopicPriority());
        }
    }

    private static BiConsumer<InternalTopicSelector, Boolean> selectAddSelectors(
        Consumer<InternalTopicSelector> action
    ) {
        // Adapts a plain action to the (selector, flag) callbacks of TopicSelections, and runs the
        // action only when the flag is true.
        return (selector, add) -> {
            if (add) {
                action.accept(selector);
            }
        };
    }

    @Override
    public boolean selects(String nodePath, SelectionCache cache) {
        // Reads the current snapshot without an event; the caller's cache is handed to the
        // selections.
        return selections.selects(nodePath, cache);
    }

    @Override
    public void completeConnection(MessageChannel messageChannel, ByteBuffer response) {
        enqueueEvent(state -> {
            // If the session was unregistered before this event ran, the channel is not attached
            // and the response is not written.
            if (isRegistered()) {
                setMessageChannel(state, messageChannel);
                messageChannel.writeResponse(response, state.getDirectByteBufferPool(), this);
            }
        });
    }

    @Override
    public void setLastPollRequest(
        HTTPMessageChannel httpChannel,
        NonBlockingWritableNetworkChannel channel,
        InternalHTTPRequest request
    ) {
        enqueueEvent(state -> {
            httpChannel.setLastPollRequest(channel, request);
            // The new poll request is recorded first, and then the client is queued for
            // processing, so waiting messages can be written to that request.
            state.queueForProcessing(this);
        });
    }

    @Override
    public InternalClient getInternalClient() {
        // The cast relies on the callbacks object passed to the constructor also being an
        // InternalClient.
        return (InternalClient)getClientCallbacks();
    }

    @Override
    public void onUnsubscribe(
        ServerMultiplexerState state,
        MessageMultiplexerTopic mt,
        Topics.UnsubscribeReason reason
    ) {
        // Unregistered sessions and MQTT sessions get no unsubscription notification and no queue
        // cleanup.
        if (isRegistered() && !isMQTTSession()) {
            int topicId = mt.getTopicId();
            InternalTopicSpecification<?> topicSpecification = mt.getTopicSpecification();
            // For topics that tidy on unsubscribe, queued messages for the topic are removed
            // before the notification is sent. The debug line is logged only when at least one
            // message was removed.
            if (topicSpecification.tidiesOnUnsubscribe()) {
                int numberRemoved = getMessageQueue().removeMessagesForTopic(topicId);
                if (numberRemoved > 0 && LOG.isDebugEnabled()) {
                    LOG.debug("Unsubscription of '{}' from topic '{}' caused removal of {} queued messages.",
                        this,
                        mt.getPath(),
                        numberRemoved);
                }
            }
            OneWayServiceLocator.OneWayServiceReference<UnsubscriptionNotification> reference = referenceFor(
                    state.getNotifyUnsubscriptionReferenceFactory());
            reference.sendOneWay(
                message -> sendMessage(state, message),
                new UnsubscriptionNotification(topicId, reason),
                topicSpecification.getTopicPriority());
        }
    }

    @Override
    @MultiplexerOnly
    public void messageSendComplete(
            MessageChannelListener.SendResult result,
            int messageCount,
            int billedMessageCount,
            int bytesWritten) {
        // Adds each completed send's message, billed and byte counts to the metrics installed by
        // register or setSessionMetrics.
        multiplexerSessionMetrics.onMessagesSent(
            messageCount,
            billedMessageCount,
            bytesWritten);
    }

    @Override
    public void reevaluateSubscriptions(AuthenticatedPrincipal currentPrincipal) {
        enqueueServerEvent(state -> state.reevaluateSubscriptions(this, currentPrincipal));
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        super.diagnosticReport(record);
        // The identity hash of the selections snapshot lets reports spot sessions that share the
        // same interned instance.
        record.set(SessionFields.TYPE, isRemoteServerClient() ? "fanout" : "local");
        record.set(SessionFields.TOPIC_SELECTIONS, System.identityHashCode(selections));
        InternalClient internalClient = getInternalClient();
        record.set(SessionFields.PRINCIPAL, internalClient.getPrincipal());
        record.set(SessionFields.ASSIGNED_ROLES, internalClient.getAssignedRoles());
    }

    @Override
    public TopicSelections getTopicSelections() {
        return selections;
    }

    @Override
    @MultiplexerOnly
    public ServerOutboundMessageQueue getMessageQueue() {
        // The constructor only ever receives a ServerOutboundMessageQueue, so this narrowing cast
        // matches what was passed to the superclass.
        return (ServerOutboundMessageQueue) super.getMessageQueue();
    }

    private <C> OneWayServiceLocator.OneWayServiceReference<C> referenceFor(
        OneWayServiceLocator.OneWayServiceReferenceFactory<C> serviceReferenceFactory
    ) {
        final SessionDescription session = getInternalClient();
        // The same factory can give different references depending on the session's client type
        // and protocol version.
        return serviceReferenceFactory.referenceFor(
            session.getConnectionType().getClientType(),
            session.getProtocolVersion());
    }

    /**
     * Conflates the queued messages of a single topic according to its
     * conflation policy.
     *
     * @return the result of updating the queue statistics
     */
    OutboundMessageQueue.QueueResult conflateTopic(
            ServerMultiplexerState multiplexerState,
            MessageMultiplexerTopic multiplexerTopic,
            TopicMessageFormat messageFormat) {

        final ServerOutboundMessageQueue outboundMessageQueue = getMessageQueue();
        final PartitionedQueue<Message> messageQueue = outboundMessageQueue.getPartitionedQueue();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Conflate topic {}", outboundMessageQueue.createSummary());
        }

        // The accumulators gather signed changes to the queue's byte and message totals. For
        // example, removing three queued messages of 100 body bytes each gives bytes -300 and
        // messages -3.
        final LongAccumulator bytes = new LongAccumulator();
        final LongAccumulator messages = new LongAccumulator();

        InternalTopicSpecification<?> topicSpecification =
            multiplexerTopic.getTopicSpecification();

        InternalTopicSpecification.ConflationPolicy conflationPolicy =
            topicSpecification.getConflationPolicy();

        // Topics whose policy is neither UNSUBSCRIBE nor CONFLATE are left alone, so zeros are
        // passed to updateStatistics.
        if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.UNSUBSCRIBE) {
            applyUnsubscribeConflation(
                multiplexerState,
                multiplexerTopic,
                messageQueue,
                bytes,
                messages);
        }
        else if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.CONFLATE) {
            // Time-series topics are expected never to reach the CONFLATE branch; this is checked
            // only when assertions are enabled.
            assert (topicSpecification.getType() != TopicType.TIME_SERIES) : multiplexerTopic;

            final int topicId = multiplexerTopic.getTopicId();
            // Conflation starts from this topic's tail partition cursor and uses the topic's load
            // messages and the session's message format.
            ConflationUtilities.conflateTopic(
                topicId,
                messageQueue,
                messageQueue.tailPartitionCursor(topicId),
                multiplexerTopic.getLoadMessages(),
                bytes,
                messages,
                messageFormat);
        }

        final long b = bytes.getValue();
        final int m = messages.getIntValue();
        LOG.debug("Conflation adjustment messages: {} bytes: {}", m, b);
        // The result of applying the adjustments decides whether overflow recovery succeeded:
        // anything other than QUEUE_FULL counts as room made.
        return outboundMessageQueue.updateStatistics(b, m);
    }

    /**
     * Conflates the queued messages of all topics in the queue according to
     * their conflation policies.
     * This operation is more time consuming than conflating a single topic.
     *
     * @return the result of updating the queue statistics
     */
    OutboundMessageQueue.QueueResult conflateAllTopics(
            ServerMultiplexerState multiplexerState,
            TopicMessageFormat messageFormat) {

        final ServerOutboundMessageQueue outboundMessageQueue = getMessageQueue();
        final PartitionedQueue<Message> messageQueue = outboundMessageQueue.getPartitionedQueue();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Batch conflate {}", outboundMessageQueue.createSummary());
        }

        final LongAccumulator bytes = new LongAccumulator();
        final LongAccumulator messages = new LongAccumulator();


        // Each queue partition is visited with its key, tail cursor and last message. The topic,
        // and so its conflation policy, is taken from that last message.
        messageQueue.forEachPartition((queuedTopicId, tailPartitionCursor, lastMessage) -> {
            // The partition keyed -1 is skipped. Every other partition's last message is cast to
            // TopicMessage.
            if (queuedTopicId != -1) {
                MessageMultiplexerTopic multiplexerTopic =
                    ((TopicMessage)lastMessage).getTopic();

                InternalTopicSpecification<?> topicSpecification =
                    multiplexerTopic.getTopicSpecification();

                InternalTopicSpecification.ConflationPolicy conflationPolicy =
                    topicSpecification.getConflationPolicy();

                if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.UNSUBSCRIBE) {
                    applyUnsubscribeConflation(
                        multiplexerState,
                        multiplexerTopic,
                        messageQueue,
                        bytes,
                        messages);
                }
                else if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.CONFLATE){
                    assert (topicSpecification.getType() != TopicType.TIME_SERIES) : multiplexerTopic;
                    ConflationUtilities.conflateTopic(
                        queuedTopicId,
                        messageQueue,
                        tailPartitionCursor,
                        multiplexerTopic.getLoadMessages(),
                        bytes,
                        messages,
                        messageFormat);
                }
            }
        });

        final long b = bytes.getValue();
        final int m = messages.getIntValue();
        LOG.debug("Conflation adjustment messages: {} bytes: {}", m, b);

        // As with the single-topic path, the summed adjustments go to updateStatistics, and its
        // result decides whether recovery made room.
        return outboundMessageQueue.updateStatistics(b, m);
    }

    private void applyUnsubscribeConflation(
        ServerMultiplexerState multiplexerState,
        MessageMultiplexerTopic multiplexerTopic,
        PartitionedQueue<Message> messageQueue,
        LongAccumulator bytes,
        LongAccumulator messages
        ) {
        // Drops every queued message of the topic, subtracting each message's body size and one
        // count from the accumulators.
        messageQueue.removePartition(
            multiplexerTopic.getTopicId(),
            message -> {
                LOG.trace("Removing message {}", message);
                bytes.add(-message.bodySize());
                messages.add(-1);
            });
        // After its queued messages are gone, the topic's selection is removed and the session is
        // unsubscribed with a BACK_PRESSURE notification.
        removeSelectionWhenRecoveringFromOverflow(multiplexerState, multiplexerTopic);
    }

    @Override
    public void setSessionMetrics(SessionMetrics sessionMetrics) {
        // Replaces the metrics inside a multiplexer event, so messageSendComplete, which runs on
        // the multiplexer, sees the change in order with the other events.
        enqueueEvent(state -> multiplexerSessionMetrics =
            getMultiplexer().multiplexerSessionMetricsFor(
                sessionMetrics));
    }

    @Override
    public void setRemoteTopicRemovalState(Topic topic, final boolean satisfied) {
        enqueueServerEvent(state -> state.setRemoteTopicRemovalState(this, topic, satisfied));
    }

    @Override
    public ServerMultiplexer getServerMultiplexer() {
        return getMultiplexer();
    }

    private TopicMessageFormat messageFormat(
        ServerMultiplexerState multiplexerState,
        MessageChannel mc) {
        // MQTT sessions always use the shared MQTT format. Other sessions use the state's zlib
        // format when the channel's capabilities support zlib, and otherwise the uncompressed
        // format.
        if (isMQTTSession()) {
            return MQTT_TOPIC_MESSAGE_FORMAT;
        }
        return mc.getConnectionInfo()
            .getCapabilities()
            .supportsZlibCompression()
                ? multiplexerState.getZlibMessageFormat()
                : TopicMessageFormat.UNCOMPRESSED_FORMAT;
    }

    private boolean isMQTTSession() {
        // A session counts as MQTT only when the client type of its connection is MQTT.
        return getInternalClient().getConnectionType().getClientType() == ClientType.MQTT;
    }
}
