/*
 * Runs one session's side of the server multiplexer. Public entry points may be called from any
 * thread and wrap their work in events that run later on the multiplexer thread against
 * ServerMultiplexerState. The @MultiplexerOnly callbacks are invoked by that state directly. Topic
 * messages are encoded per session as MQTT, zlib or uncompressed and placed on the outbound queue.
 * On overflow the base recovery policy is tried first, then conflation of one or all queued topic
 * partitions. Topics with the UNSUBSCRIBE policy have their partition dropped and their selection
 * removed. Topic selections live in a ScopedTopicSelections object that is kept in step with the
 * state's selection index and subscriptions. The selection and notification handlers each check
 * isRegistered, so work queued before unregistration is discarded.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.TopicSelection;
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
import com.dortaria.diffusion.message.MessageChannelClosedReason;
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
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link PackageServerMultiplexerClient} logic.
 *
 */
@ThreadSafe
final class ServerMultiplexerClientImpl
    extends AbstractMessageQueueMultiplexerClient<ServerMultiplexer, ServerMultiplexerClientCallbacks>
    implements PackageServerMultiplexerClient, SubscriberMultiplexerState {

    /**
     * A single shared instance that messageFormat returns for every MQTT session, so no
     * per-session format object is built for them.
     */
    private static final MQTTTopicMessageFormat MQTT_TOPIC_MESSAGE_FORMAT = new MQTTTopicMessageFormat();

    private static final Logger LOG = I18nLogger.getLogger(ServerMultiplexerClientImpl.class);

    /**
     * Read once when the class loads. When true, recoverFromOverflow conflates only the topic of
     * the message that overflowed the queue instead of every topic partition in the queue.
     */
    private static final boolean CONFLATE_SINGLE_TOPIC_ON_RECOVERY =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.conflate.single.topic.on.overflow.recovery");

    /**
     * The topic selections, i.e. maps of selector to the scope names.
     */
    @MultiplexerOnly
    private final ScopedTopicSelections selections = new ScopedTopicSelections();

    /**
     * The collector of session-specific metrics.
     */
    @MultiplexerOnly
    private MultiplexerSessionMetrics multiplexerSessionMetrics;


    /**
     * The configuration of the outbound message queue.
     */
    private volatile OutboundQueueConfiguration configuration;

    /**
     * Constructor.
     *
     * @param multiplexer the {@link ServerMultiplexer}.
     * @param clientCallbacks the callbacks for this client.
     * @param messageQueue the outbound message queue
     * @param recoveryBufferSize size of the reconnection buffer.
     */
    ServerMultiplexerClientImpl(
            ServerMultiplexer multiplexer,
            ServerMultiplexerClientCallbacks clientCallbacks,
            ServerOutboundMessageQueue messageQueue,
            int recoveryBufferSize) {
        // The cast in getMessageQueue relies on the queue passed here being a
        // ServerOutboundMessageQueue, which this constructor's parameter type guarantees.
        super(multiplexer, messageQueue, recoveryBufferSize, clientCallbacks);
        // The configuration is cached in a volatile field so that getConfiguration and reconfigure
        // can read it from any thread without touching the queue, which is owned by the
        // multiplexer thread.
        configuration = messageQueue.getConfiguration();
    }

    /**
     * Enqueue an event.
     *
     * @param e event
     */
    private void enqueueServerEvent(MultiplexerEvent<ServerMultiplexerState> e) {
        // Narrows the event's state type to ServerMultiplexerState, so the lambdas can call
        // server-only state methods such as getTopicTree without a cast.
        enqueueEvent(e);
    }


    @Override
    public void register(SessionMetrics initialSessionMetrics) {
        // The session metrics collector is resolved on the multiplexer thread and assigned before
        // register(state) runs, so it is in place by the time the session is registered.
        enqueueEvent(state -> {
            multiplexerSessionMetrics = getMultiplexer().multiplexerSessionMetricsFor(initialSessionMetrics);
            register(state);
        });
    }


    @Override
    public void sendMessage(Message message) {
        // Only hands the message to the multiplexer thread; the overload that takes the state does
        // the queuing and overflow handling there.
        enqueueEvent(state -> sendMessage(state, message));
    }

    @Override
    public boolean sendTopicMessage(ServerMultiplexerState multiplexerState, TopicMessageSource message) {
        // With no attached channel the session is not connected, so nothing is formatted or queued
        // and the caller is told false.
        final MessageChannel mc = getMessageChannel();
        if (mc == null) {
            return false;
        }
        // The source builds a message in the encoding chosen for this session and channel, and
        // only then is it queued.
        return sendMessage(multiplexerState, message.messageFor(messageFormat(multiplexerState, mc)));
    }

    /**
     * Send a {@link com.dortaria.diffusion.message.TopicMessage} to this client eligible for conflation.
     *
     * @param multiplexerState for the current server multiplexer
     * @param messageSource topic message for normal transmission
     * @param latestValue {@link Supplier} for the up to date version of the same message
     * @return {@code true} if the message was successfully queued for sending, {@code false} indicates the client is
     * disconnected or the queue is full
     */
    @Override
    public boolean conflateMessage(
        ServerMultiplexerState multiplexerState,
        TopicMessageSource messageSource,
        Supplier<TopicMessageSource> latestValue) {
        final MessageChannel mc = getMessageChannel();
        if (mc == null) {
            return false;
        }
        // The format is worked out once and passed on to conflation as well, so any replacement
        // built from latestValue uses the same encoding as the message it replaces.
        final TopicMessageFormat messageFormat = messageFormat(multiplexerState, mc);
        TopicMessage message = messageSource.messageFor(messageFormat);
        final ServerOutboundMessageQueue queue = getMessageQueue();
        // A false result means the message was neither conflated nor queued, even after overflow
        // recovery, so the session is closed for queue overflow.
        if (!tryConflate(multiplexerState, queue, message, latestValue, messageFormat)) {
            closeSessionOnQueueOverflow(multiplexerState, queue, message);
            return false;
        }

        // Registers this client with the multiplexer for processing, so that the newly queued
        // message gets written to the channel.
        multiplexerState.queueForProcessing(this);

        return true;
    }

    /**
     * Try to add the message to the queue with conflation.
     *
     * @param multiplexerState for the current server multiplexer
     * @param queue the outbound queue.
     * @param message {@link TopicMessage} for normal transmission
     * @param latestValue {@link Supplier} for the up to date version of the same message
     */
    private boolean tryConflate(
        ServerMultiplexerState multiplexerState,
        ServerOutboundMessageQueue queue,
        TopicMessage message,
        Supplier<TopicMessageSource> latestValue,
        TopicMessageFormat messageFormat) {
        // The utility either merges the message with an existing queued one for the same topic or
        // appends it, and reports the queue's outcome.
        final OutboundMessageQueue.QueueResult result =
            ConflationUtilities.conflateOrQueue(queue, message, latestValue, messageFormat);

        switch (result) {
            case ACCEPTED:
                return true;
            // On QUEUE_FULL the result is whatever recoverFromOverflow reports. Any result other
            // than ACCEPTED or QUEUE_FULL returns false, which leads conflateMessage to close the
            // session.
            case QUEUE_FULL:
                // Overflow, recover and try to send again
                return recoverFromOverflow(multiplexerState, queue, message);
            default:
                // Not accepted
                return false;
        }
    }

    @Override
    protected boolean recoverFromOverflow(MultiplexerState multiplexerState, OutboundMessageQueue messageQueue, Message message) {
        // The base class policy gets the first chance to deal with the overflow; conflation is
        // used only when that policy reports failure.
        if (super.recoverFromOverflow(multiplexerState, messageQueue, message)) {
            // Overflow handled by recovery policy
            return true;
        }

        // Conflation is the only recovery left at this point, so a queue configured without
        // conflation cannot recover.
        if (!getConfiguration().isConflationEnabled()) {
            // Cannot recover via conflation, give up
            return false;
        }

        final MessageChannel mc = getMessageChannel();
        if (mc == null) {
            return false;
        }

        // The cast relies on callers in this class passing a ServerMultiplexerState, as
        // conflateMessage does through tryConflate.
        ServerMultiplexerState serverMultiplexerState = (ServerMultiplexerState) multiplexerState;

        final TopicMessageFormat messageFormat = messageFormat(serverMultiplexerState, mc);

        // The single-topic path applies only to topic messages. Other messages fall through to
        // full conflation even when the property is set.
        if (CONFLATE_SINGLE_TOPIC_ON_RECOVERY && (message instanceof TopicMessage)) {
            // If we are configured to conflate just the topic that was overwhelming the queue
            TopicMessage topicMessage = (TopicMessage) message;
            // Recovery counts as successful unless the queue still reports QUEUE_FULL after its
            // statistics have been adjusted by the conflation.
            return conflateTopic(serverMultiplexerState, topicMessage.getTopic(), messageFormat) !=
                OutboundMessageQueue.QueueResult.QUEUE_FULL;
        }

        // Try a full conflation
        return conflateAllTopics(serverMultiplexerState, messageFormat) !=
            OutboundMessageQueue.QueueResult.QUEUE_FULL;
    }

    @Override
    public void onReconnectedRecoverMessages(int recipientLastSequence) {
        // Both steps run in this order on the multiplexer thread. The queue is contracted first,
        // and then recoverMessages is given the last sequence number the reconnected peer reported
        // receiving.
        enqueueEvent(state -> {
            getMessageQueue().contract();
            recoverMessages(state, recipientLastSequence);
        });
    }

    @Override
    public void unregisterAndSendAbort(Message message) {
        enqueueEvent(
            state -> {
                // The channel is read before unregister is called, and this captured reference is
                // the one used to send the abort.
                final MessageChannel mc = getMessageChannel();

                // The session is unregistered first. Later events that check isRegistered, such as
                // completeConnection or the selection handlers, then do nothing, while the abort
                // can still be flushed.
                unregister(state);
                if (mc != null && mc.isOutputOpen()) {
                    // The abort goes on the queue only while the channel's output is open;
                    // otherwise it is dropped.
                    getMessageQueue().queue(message);

                    // If the channel can send now, any earlier listener is removed and the queue
                    // is flushed at once. Otherwise a listener defers the flush until the channel
                    // becomes writable.
                    if (mc.prepareToSend()) {
                        mc.removeListener();
                        sendMessages(mc, state);
                    }
                    else {
                        mc.setListener(new MessageChannelListener() {
                            @Override
                            public void onWriteAvailable() {
                                // The write-available callback re-enters through enqueueEvent, so
                                // the flush still runs on the multiplexer thread with that
                                // thread's state.
                                enqueueEvent(s -> {
                                    mc.removeListener();
                                    sendMessages(mc, s);
                                });
                            }
                        });
                    }
                }
            });
    }

    private void sendMessages(MessageChannel mc, MultiplexerState state) {
        // The current time is read at each flush and handed to the channel together with this
        // client.
        mc.sendMessages(state, this, SystemTime.currentTimeMillis(), this);
    }

    @Override
    public OutboundQueueConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void reconfigure(OutboundQueueConfiguration newConfiguration) {
        // An equal configuration is ignored, so no redundant queue reconfigure event is queued.
        // The volatile field changes at once, while the queue picks up the change only when the
        // event runs, so getConfiguration can report the new settings before the queue applies
        // them.
        if (!configuration.equals(newConfiguration)) {
            configuration = newConfiguration;
            enqueueEvent(
                state -> getMessageQueue().reconfigure(newConfiguration));
        }
    }

    @Override
    public void setMessageChannelBusy() {
        // There is no null check here, so a channel must already be attached when this is called.
        getMessageChannel().setBusy();
    }

    @Override
    public void setMessageChanelReadyToSend() {
        getMessageChannel().setReadyToSend();
        // After the channel is marked ready, the client is queued for processing so that messages
        // built up while it was busy get sent.
        enqueueEvent(state -> state.queueForProcessing(this));
    }

    @Override
    public void extendQueue(int extendedLength) {
        // Zero or negative lengths are ignored and no event is queued.
        if (extendedLength > 0) {
            enqueueEvent(state -> getMessageQueue().extend(extendedLength));
        }
    }

    @Override
    public boolean isRemoteServerClient() {
        // This result picks the ALL_MESSAGES load scope in onSubscribeNonMQTT and the "fanout"
        // type in diagnosticReport.
        return getInternalClient().getConnectionType().isRemoteServer();
    }

    @MultiplexerOnly
    @Override
    public void onTopicNotificationEvent(
            final ServerMultiplexerState state,
            final ConversationId cid,
            final Topic topic,
            final TopicNotifications.TopicNotificationListener.NotificationType type) {
        final String path = topic.getPath();
        final SessionDescription session = getInternalClient();
        // The notification is sent only if this session may read the topic's path; otherwise the
        // event is silently skipped for this session.
        if (state.canReadTopic(session, path)) {
            // The service reference is chosen by this session's client type and protocol version,
            // so the event is encoded in a form the peer understands.
            OneWayServiceLocator.OneWayServiceReference<TopicNotificationEvent> reference =
                referenceFor(state.getTopicNotificationEventReferenceFactory());

            // The sender lambda routes the built message through sendMessage(state, message), so
            // it is queued with the same overflow handling as other messages.
            reference.sendOneWay(
                message -> sendMessage(state, message),
                new TopicNotificationEvent(
                    cid,
                    path,
                    type,
                    topic.getTopicSpecification()));
        }
    }

    @MultiplexerOnly
    @Override
    public void onTopicDescendantEvent(
            final ServerMultiplexerState state,
            final ConversationId cid,
            final Topic topic,
            final TopicNotifications.TopicNotificationListener.NotificationType type) {
        final String path = topic.getPath();
        final SessionDescription session = getInternalClient();
        // Uses the same read-permission check as topic notifications. A descendant event carries
        // only the conversation, path and type, without the topic specification.
        if (state.canReadTopic(session, path)) {
            OneWayServiceLocator.OneWayServiceReference<TopicDescendantEvent> reference =
                referenceFor(state.getTopicDescendantEventReferenceFactory());

            reference.sendOneWay(
                message -> sendMessage(state, message),
                new TopicDescendantEvent(cid, path, type));
        }
    }

    @MultiplexerOnly
    @Override
    public void onSubscribe(
            final ServerMultiplexerState state,
            final MessageMultiplexerTopic multiplexerTopic,
            final InternalTopicSpecification<?> specificationForSubscribers,
            final TopicLoadMessages loadMessages) {
        // MQTT sessions get no subscription notification, only the topic's latest value; all other
        // sessions get a notification followed by load messages.
        if (isMQTTSession()) {
            onSubscribeMQTT(state, loadMessages);
        }
        else {
            onSubscribeNonMQTT(state, multiplexerTopic, specificationForSubscribers, loadMessages);
        }
    }

    private void onSubscribeMQTT(
        final ServerMultiplexerState state,
        final TopicLoadMessages loadMessages) {
        // For MQTT only the LATEST_VALUE_MESSAGE scope of the load messages is sent.
        loadMessages.forEach(TopicLoadMessages.Scope.LATEST_VALUE_MESSAGE, messageFor -> {
            sendTopicMessage(state, messageFor);
        });
    }

    private void onSubscribeNonMQTT(final ServerMultiplexerState state,
        final MessageMultiplexerTopic multiplexerTopic,
        final InternalTopicSpecification<?> specificationForSubscribers,
        final TopicLoadMessages loadMessages) {
        // The subscription notification is sent before any load message, so it is queued ahead of
        // the topic's first values.
        sendSubscriptionNotification(state, multiplexerTopic, specificationForSubscribers);

        // Remote server sessions receive ALL_MESSAGES from the load set, and ordinary sessions
        // receive only SUBSCRIPTION_MESSAGES.
        TopicLoadMessages.Scope scope = isRemoteServerClient() ?
            TopicLoadMessages.Scope.ALL_MESSAGES :
            TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES;
        loadMessages.forEach(scope, messageFor -> {
            sendTopicMessage(state, messageFor);
        });
    }

    private void sendSubscriptionNotification(
        final ServerMultiplexerState state,
        final MessageMultiplexerTopic multiplexerTopic,
        final InternalTopicSpecification<?> specificationForSubscribers) {
        // The topic's priority is passed along with the notification when it is sent.
        final InternalTopicSpecification.TopicPriority topicPriority =
            specificationForSubscribers.getTopicPriority();

        OneWayServiceLocator.OneWayServiceReference<TopicSpecificationInfo> reference =
            referenceFor(state.getNotifySubscriptionReferenceFactory());

        reference.sendOneWay(
            message -> sendMessage(state, message),
            new TopicSpecificationInfo(
                multiplexerTopic.getTopicId(),
                multiplexerTopic.getPath(),
                specificationForSubscribers),
            topicPriority);
    }

    @Override
    public void removeTopicNotificationListener(final ConversationId cid) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            // Every notification selection for this conversation is dropped in one step, and no
            // DESELECTED events are generated.
            state.getTopicNotificationSelections().removeAllSelections(this, cid);
        });
    }

    @Override
    public void addTopicNotificationSelection(final ConversationId cid, final InternalTopicSelector selector) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            // The walk calls the callback once for each node the selector matches in the current
            // topic tree.
            selector.selectFrom(
                state.getTopicTree(),
                node -> {
                    if (!isRegistered()) {
                        // No longer registered
                        // do nothing here - the
                        // subscription should not
                        // be added
                        return;
                    }
                    // A path already selected for this conversation produces no SELECTED event.
                    // Because the new selector is added only after the walk, this check sees only
                    // the selectors that were there before. For example, if "a//" is already
                    // present, adding "a/b//" yields no events for nodes under a/b.
                    if (!state.topicNotificationsSelectPath(this, cid, node.getPath())) {
                        if (node instanceof Topic) {
                            onTopicNotificationEvent(
                                    state,
                                    cid,
                                    (Topic) node,
                                    TopicNotifications.TopicNotificationListener.NotificationType.SELECTED);
                        }
                        // Called for both topic and non-topic nodes, so unselected topics just
                        // below a selected node are reported as descendant events.
                        notifyImmediateDescendantEvent(
                                state,
                                cid,
                                selector,
                                node,
                                TopicNotifications.TopicNotificationListener.NotificationType.SELECTED);
                    }
                });

            // Registration is checked again after the walk, so a session that unregistered during
            // it does not keep the selector.
            if (!isRegistered()) {
                return;
            }

            // Recorded only after the walk, so topicNotificationsSelectPath during the walk does
            // not count this selector.
            state.getTopicNotificationSelections().add(this, cid, selector);
        });
    }

    @Override
    public void removeTopicNotificationSelection(final ConversationId cid, final InternalTopicSelector selector) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            selector.selectFrom(
                state.getTopicTree(),
                node -> {
                    if (!isRegistered()) {
                        // No longer registered
                        // do nothing here - the
                        // subscription should not
                        // be removed
                        return;
                    }
                    // DESELECTED events are produced only for paths that the check still reports
                    // as selected for this conversation. The selector itself is removed only after
                    // the walk finishes.
                    if (state.topicNotificationsSelectPath(this, cid, node.getPath())) {
                        if (node instanceof Topic) {
                            onTopicNotificationEvent(
                                    state,
                                    cid,
                                    (Topic) node,
                                    TopicNotifications.TopicNotificationListener.NotificationType.DESELECTED);
                        }
                        notifyImmediateDescendantEvent(
                                state,
                                cid,
                                selector,
                                node,
                                TopicNotifications.TopicNotificationListener.NotificationType.DESELECTED);
                    }
                });

            state.getTopicNotificationSelections().remove(this, cid, selector);
        });
    }

    private void notifyImmediateDescendantEvent(
        final ServerMultiplexerState state,
        final ConversationId cid,
        final InternalTopicSelector selector,
        final TopicNode topic,
        final TopicNotifications.TopicNotificationListener.NotificationType type) {
        // Assumes that this method is being called during a selection (selectFrom).
        topic.visitDescendants(
            Topic.class,
            (node, level) -> {
                // A descendant that neither this selector nor any selection for the conversation
                // covers gets a descendant event, and returning false stops the visit below it.
                // Covered descendants return true so the visit goes deeper. For example, with
                // selector "a" only, topic a/b gets an event and a/b/c is never visited.
                if (!selector.selects(node.getPath()) &&
                    !state.topicNotificationsSelectPath(this, cid, node.getPath())) {
                    onTopicDescendantEvent(state, cid, node, type);
                    // don't go any deeper
                    return false;
                }
                else {
                    return true;
                }
            });
    }

    @Override
    public void addSelection(
            final InternalTopicSelector selector,
            final String scope,
            final MissingTopicNotifierFactory missingTopicNotifierFactory,
            final Runnable onSubscribed) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            final TopicTree topicTree = state.getTopicTree();
            // Subscriptions are added only when the selector is new to the given scope; re-adding
            // an existing selector subscribes nothing more.
            if (addSelector(state, scope, selector)) {
                selector.selectFromUnordered(
                    topicTree,
                    IdentifiedTopicNode.class,
                    node -> state.addSubscription(this, node));
            }
            // Runs even when the selector was already present, so the caller is always told the
            // request has been processed.
            onSubscribed.run();

            final InternalClient session = getInternalClient();
            // The factory may return null, in which case no missing-topic notification is sent.
            // The tree's unordered selection is passed so the notifier can look for matches
            // itself.
            final MissingTopicNotifier notifier =
                missingTopicNotifierFactory.create(
                    session.getSessionId(),
                    selector,
                    topicTree::selectTopicsUnordered);
            if (notifier != null) {
                // The session properties and server instance are read while still on the
                // multiplexer thread, before the work is handed to another thread.
                final Map<String, String> sessionProperties =
                    session.getSessionProperties().getAllProperties();
                final long serverInstance =
                    getClientCallbacks().getServerInstance();
                // The notifier runs off the multiplexer thread. It is given single-element lists
                // holding this server's "$ServerName" property and its instance.
                dispatchInNonMultiplexerThread(() ->
                    notifier.notify(
                        selector,
                        sessionProperties,
                        Collections.singletonList(sessionProperties.get("$ServerName")),
                        Collections.singletonList(serverInstance)));
            }
        });
    }

    /**
     * Add a selector to the relevant TopicSelections.
     * If the selector is already present, this is a no-op.
     *
     * @param state current ServerMultiplexerState
     * @param scope the scope target.
     * @param selector the selector to add.
     * @return <code>true</code> if the selector has been added to the target.
     */
    boolean addSelector(
            final ServerMultiplexerState state,
            final String scope,
            final InternalTopicSelector selector) {
        // The callbacks keep the state's selection index in step with the change, and the interned
        // selections are passed in for sharing. The call returns false when the selector is
        // already present in the scope.
        if (selections.add(
                scope,
                selector,
                s -> state.removeFromSelectionIndex(this, s),
                s -> state.addToSelectionIndex(this, s),
                state.getInternedTopicSelections())) {
            // The onSelection SELECT callback fires only for a real addition; a duplicate returns
            // false without any callback.
            getClientCallbacks().onSelection(scope, selector, TopicSelection.Type.SELECT);
            return true;
        }

        return false;
    }

    @Override
    public void recoverSelections(final ScopedTopicSelections recoveredSelections) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            // recovering selection, so no need to notify any client
            selections.recoverSelections(
                    recoveredSelections,
                    state.getInternedTopicSelections(),
                    selector -> state.addToSelectionIndex(this, selector));

            // The selection covers every selection this session now holds, not only the recovered
            // ones, and each matching identified node gets a subscription.
            final Set<IdentifiedTopicNode> subscribed =
                selections.selectFrom(
                    state.getTopicTree(),
                    IdentifiedTopicNode.class);
            subscribed.forEach(node -> state.addSubscription(this, node));
        });
    }

    @Override
    public void removeSelection(
            final InternalTopicSelector selector,
            final String scope,
            final Topics.UnsubscribeReason reason) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            // The DESELECT callback fires before removal and does not depend on whether the
            // selector was actually present in the scope.
            getClientCallbacks().onSelection(
                    scope,
                    selector,
                    TopicSelection.Type.DESELECT);
            // The object returned by remove is walked over the topic tree, and each identified
            // node it yields is unsubscribed with the given reason.
            selections.remove(
                scope,
                selector,
                s -> state.removeFromSelectionIndex(this, s),
                state.getInternedTopicSelections()).selectFrom(
                    state.getTopicTree(),
                    IdentifiedTopicNode.class,
                    node -> state.removeSubscription(this, node, reason));
        });
    }

    @Override
    public void removeSelectionFromAllScopes(
        final InternalTopicSelector selector,
        final Topics.UnsubscribeReason reason) {
        enqueueServerEvent(state -> {
            if (!isRegistered()) {
                return;
            }
            // Only when the selector was present in at least one scope does the callback fire and
            // do the matching nodes get unsubscribed.
            if (selections.removeFromAllScopes(
                    selector,
                    s -> state.removeFromSelectionIndex(this, s),
                    state.getInternedTopicSelections())) {
                getClientCallbacks().onRemoveSelectionFromAllScopes(selector);

                selector.selectFromUnordered(
                    state.getTopicTree(),
                    IdentifiedTopicNode.class,
                    node -> state.removeSubscription(this, node, reason));
            }
        });
    }

    private void removeSelectionWhenRecoveringFromOverflow(
        ServerMultiplexerState state, MessageMultiplexerTopic multiplexerTopic) {
        // The selector is parsed from the topic's own path, and it is this selector that is
        // removed from every scope.
        final InternalTopicSelector selector = getClientCallbacks().getSelectorParser().topicPathToSelector(
            multiplexerTopic.getPath());
        if (selections.removeFromAllScopes(
            selector,
            s -> state.removeFromSelectionIndex(this, s),
            state.getInternedTopicSelections())) {
            // An unsubscription notice is queued only when the state reports that the session
            // really was unsubscribed from the topic.
            if (state.unsubscribe(this, multiplexerTopic)) {
                final OneWayServiceLocator.OneWayServiceReference<UnsubscriptionNotification> reference =
                    referenceFor(state.getNotifyUnsubscriptionReferenceFactory());
                reference.sendOneWay(
                    // Sending message without conflation checks, as a precaution, to minimise the
                    // likelihood of another recovery attempt
                    message -> getMessageQueue().queue(message),
                    new UnsubscriptionNotification(
                        multiplexerTopic.getTopicId(),
                        Topics.UnsubscribeReason.BACK_PRESSURE),
                    multiplexerTopic.getTopicSpecification().getTopicPriority());
            }
        }
    }

    @Override
    public CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections() {
        // The selections are read on the multiplexer thread through evaluateAsync. Each scope name
        // is then mapped to its selections converted to a list.
        return getMultiplexer().evaluateAsync(state -> selections.getTopicSelections()).thenApply(
            m -> m.entrySet().stream().collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    e -> e.getValue().toTopicSelectionList())));
    }

    @Override
    public boolean selects(final String nodePath, final SelectionCache cache) {
        // Reads the @MultiplexerOnly selections directly without queuing an event, so callers must
        // already be on the multiplexer thread.
        return selections.selects(nodePath, cache);
    }

    @Override
    public void completeConnection(MessageChannel messageChannel, ByteBuffer response) {
        enqueueEvent(state -> {
            // If the session has unregistered in the meantime, the channel is not attached, the
            // response is not written and the connection is closed.
            if (isRegistered()) {
                setMessageChannel(state, messageChannel);
                // The connection response is written using the state's byte buffer pool, after the
                // channel has been attached.
                messageChannel.writeResponse(response, state.getByteBufferPool(), this);
            }
            else {
                messageChannel.close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
            }
        });
    }

    @Override
    public void setLastPollRequest(
        final HTTPMessageChannel httpChannel, NonBlockingWritableNetworkChannel channel, InternalHTTPRequest request) {
        enqueueEvent(state -> {
            // Once the new poll request is recorded, the client is queued for processing so that
            // pending messages can be written to that poll.
            httpChannel.setLastPollRequest(channel, request);
            state.queueForProcessing(this);
        });
    }

    @Override
    public InternalClient getInternalClient() {
        // The callbacks object is also the InternalClient, so the session's description and
        // properties come from the same instance.
        return (InternalClient) getClientCallbacks();
    }

    @Override
    public void onUnsubscribe(
        final ServerMultiplexerState state,
        final MessageMultiplexerTopic mt,
        final Topics.UnsubscribeReason reason) {
        // Unregistered sessions and MQTT sessions get no queue tidying and no unsubscription
        // notice.
        if (isRegistered() && !isMQTTSession()) {
            final int topicId = mt.getTopicId();
            final InternalTopicSpecification<?> topicSpecification = mt.getTopicSpecification();

            // Tidy the messages (if this
            // is a conflatable topic)
            if (topicSpecification.tidiesOnUnsubscribe()) {
                // Drops any messages already queued for the topic's id, so values for a topic the
                // session left are not delivered.
                final int numberRemoved = getMessageQueue().removeMessagesForTopic(topicId);

                // Logged only when at least one message was removed and debug logging is enabled.
                if (numberRemoved > 0 && LOG.isDebugEnabled()) {
                    LOG.debug(
                        "Unsubscription of '{}' from topic '{}' " +
                            "caused removal of {} queued messages.",
                        this,
                        mt.getPath(),
                        numberRemoved);
                }
            }

            // Notify the client of the unsubscription
            final OneWayServiceLocator.OneWayServiceReference<UnsubscriptionNotification> reference =
                referenceFor(state.getNotifyUnsubscriptionReferenceFactory());

            // Unlike the overflow-recovery path, this notice goes through sendMessage, so it gets
            // the normal overflow handling.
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
        int numMessages,
        int billedMessages,
        int bytesEnqueued) {
        // The collector is set by register or setSessionMetrics; the counts reported by the
        // channel after each send are added to it.
        multiplexerSessionMetrics.onMessagesSent(numMessages, billedMessages, bytesEnqueued);
    }


    @Override
    public void reevaluateSubscriptions(final AuthenticatedPrincipal currentPrincipal) {
        // Re-checking subscriptions against the new principal is done by the state on the
        // multiplexer thread.
        enqueueServerEvent(state -> state.reevaluateSubscriptions(this, currentPrincipal));
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(com.dortaria.diffusion.reports.Record<SessionFields> record) {
        // The base class fields are written first, and the server-specific fields are added on top
        // of them.
        super.diagnosticReport(record);

        record.set(SessionFields.TYPE, isRemoteServerClient() ? "fanout" : "local");
        record.set(SessionFields.TOPIC_SELECTIONS, selections.diagnosticReport());
        final InternalClient internalClient = getInternalClient();
        record.set(SessionFields.PRINCIPAL, internalClient.getPrincipal());
        record.set(SessionFields.ASSIGNED_ROLES, internalClient.getAssignedRoles());
    }

    @Override
    public ScopedTopicSelections getScopedTopicSelections() {
        return selections;
    }

    /**
     * @return The outbound message queue for this client.
     */
    @Override
    @MultiplexerOnly
    public ServerOutboundMessageQueue getMessageQueue() {
        // The cast holds because the constructor only accepts a ServerOutboundMessageQueue.
        return (ServerOutboundMessageQueue) super.getMessageQueue();
    }

    private <C> OneWayServiceLocator.OneWayServiceReference<C> referenceFor(
        OneWayServiceLocator.OneWayServiceReferenceFactory<C> serviceReferenceFactory) {
        final SessionDescription session = getInternalClient();
        // The factory picks the reference by this session's client type and protocol version.
        return serviceReferenceFactory.referenceFor(
            session.getConnectionType().getClientType(),
            session.getProtocolVersion());
    }


    /**
     * Conflate one topic in the queue.
     *
     * @param multiplexerState multiplexer state
     * @param multiplexerTopic topic
     * @param messageFormat compression
     */
    OutboundMessageQueue.QueueResult conflateTopic(
        ServerMultiplexerState multiplexerState,
        MessageMultiplexerTopic multiplexerTopic,
        TopicMessageFormat messageFormat) {
        ServerOutboundMessageQueue outboundMessageQueue = getMessageQueue();
        PartitionedQueue<Message> messageQueue = outboundMessageQueue.getPartitionedQueue();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Conflate topic {}", outboundMessageQueue.createSummary());
        }

        // Both accumulators collect changes to the queue's byte and message counts, which are
        // applied together at the end.
        final LongAccumulator bytes = new LongAccumulator();
        final LongAccumulator messages = new LongAccumulator();

        final InternalTopicSpecification<?> topicSpecification = multiplexerTopic.getTopicSpecification();
        final InternalTopicSpecification.ConflationPolicy conflationPolicy =
            topicSpecification.getConflationPolicy();
        // UNSUBSCRIBE drops the topic's whole partition and its selection. CONFLATE merges the
        // queued messages for the topic. Any other policy leaves both accumulators at zero.
        if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.UNSUBSCRIBE) {
            applyUnsubscribeConflation(multiplexerState, multiplexerTopic, messageQueue, bytes, messages);
        }
        else if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.CONFLATE) {
            // Conflation of time series topics is not expected here, which this assertion checks
            // when assertions are enabled.
            assert topicSpecification.getType() != TopicType.TIME_SERIES : multiplexerTopic;
            int topicId = multiplexerTopic.getTopicId();
            // Conflation starts from the tail cursor of this topic's partition, and the topic's
            // load messages are passed so the utility can draw current values from them.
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
        // The accumulated changes are applied to the queue statistics, and the resulting queue
        // state decides whether recovery succeeded. For example, dropping three 100-byte messages
        // applies -300 bytes and -3 messages.
        return outboundMessageQueue.updateStatistics(b, m);
    }

    /**
     * Conflate all topics in the queue.
     *
     * @param multiplexerState multiplexer state
     * @param messageFormat compression
     */
    OutboundMessageQueue.QueueResult conflateAllTopics(
        final ServerMultiplexerState multiplexerState,
        final TopicMessageFormat messageFormat) {
        final ServerOutboundMessageQueue outboundMessageQueue = getMessageQueue();
        final PartitionedQueue<Message> messageQueue = outboundMessageQueue.getPartitionedQueue();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Batch conflate {}", outboundMessageQueue.createSummary());
        }

        final LongAccumulator bytes = new LongAccumulator();
        final LongAccumulator messages = new LongAccumulator();

        // Each queue partition is visited once, with its topic id, its tail cursor and its last
        // message.
        messageQueue.forEachPartition((queuedTopicId, tailPartitionCursor, lastMessage) -> {
            // -1 marks the partition of messages that are not for a topic
            if (queuedTopicId == -1) {
                return;
            }
            // Every partition other than -1 holds topic messages, so its last message can be cast
            // to TopicMessage to find its topic.
            final TopicMessage topicMessage = (TopicMessage) lastMessage;
            final MessageMultiplexerTopic multiplexerTopic = topicMessage.getTopic();
            final InternalTopicSpecification<?> topicSpecification = multiplexerTopic.getTopicSpecification();
            final InternalTopicSpecification.ConflationPolicy conflationPolicy =
                topicSpecification.getConflationPolicy();
            if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.UNSUBSCRIBE) {
                applyUnsubscribeConflation(multiplexerState, multiplexerTopic, messageQueue, bytes, messages);
            }
            else if (conflationPolicy == InternalTopicSpecification.ConflationPolicy.CONFLATE) {
                assert topicSpecification.getType() != TopicType.TIME_SERIES : multiplexerTopic;

                ConflationUtilities.conflateTopic(
                    queuedTopicId,
                    messageQueue,
                    tailPartitionCursor,
                    multiplexerTopic.getLoadMessages(),
                    bytes,
                    messages,
                    messageFormat);
            }
        });
        final long b = bytes.getValue();
        final int m = messages.getIntValue();
        LOG.debug("Conflation adjustment messages: {} bytes: {}", m, b);
        return outboundMessageQueue.updateStatistics(b, m);
    }

    private void applyUnsubscribeConflation(
        final ServerMultiplexerState multiplexerState,
        final MessageMultiplexerTopic multiplexerTopic,
        final PartitionedQueue<Message> messageQueue,
        final LongAccumulator bytes,
        final LongAccumulator messages) {
        // Each removed message lowers the counts by its body size and by one. For example,
        // removing messages of 40 and 60 bytes gives -100 bytes and -2 messages.
        messageQueue.removePartition(
            multiplexerTopic.getTopicId(),
            message -> {
                LOG.trace("Removing message {}", message);
                bytes.add(-message.bodySize());
                messages.add(-1L);
            });
        // The selection and subscription are removed only after the partition has been dropped,
        // and only then is the back-pressure unsubscription notice queued.
        removeSelectionWhenRecoveringFromOverflow(multiplexerState, multiplexerTopic);
    }

    @Override
    public void setSessionMetrics(SessionMetrics sessionMetrics) {
        // The collector is replaced on the multiplexer thread, so messageSendComplete never sees
        // it change partway through.
        enqueueEvent(
            state -> multiplexerSessionMetrics = getMultiplexer().multiplexerSessionMetricsFor(sessionMetrics));
    }

    @Override
    public void setRemoteTopicRemovalState(Topic topic, boolean satisfied) {
        // The state records the topic's remote removal state for this session when the event runs
        // on the multiplexer thread.
        enqueueServerEvent(state -> state.setRemoteTopicRemovalState(this, topic, satisfied));
    }

    /**
     * @return Convenience method to return multiplexer as a {@link ServerMultiplexer}
     */
    @Override
    public ServerMultiplexer getServerMultiplexer() {
        // Returns the same object as getMultiplexer, typed as ServerMultiplexer.
        return getMultiplexer();
    }

    private TopicMessageFormat messageFormat(ServerMultiplexerState multiplexerState, MessageChannel messageChannel) {
        // MQTT sessions always use the shared MQTT format. Other sessions get the state's zlib
        // format only when the channel's capabilities support zlib, and the uncompressed format
        // otherwise.
        if (isMQTTSession()) {
            return MQTT_TOPIC_MESSAGE_FORMAT;
        }
        else {
            return messageChannel.getConnectionInfo().getCapabilities().supportsZlibCompression()
                ? multiplexerState.getZlibMessageFormat()
                : TopicMessageFormat.UNCOMPRESSED_FORMAT;
        }
    }

    private boolean isMQTTSession() {
        // A session counts as MQTT purely by the client type of its connection.
        return getInternalClient().getConnectionType().getClientType() == ClientType.MQTT;
    }
}
